/*
 * Drives a playlist screen for audio tracks: it obtains a playlist, shows it in a RecyclerView and
 * controls playback through a bound AudioService. The service's local broadcasts feed back into
 * the seek bar, time labels, title text and play/pause buttons. A second bound AudioCacheService
 * handles downloads, deletion and saved progress chosen from each row's context menu. Loading,
 * saving and expanding the playlist go to Audio193327_PlaylistManager by service intents, and its
 * results return as broadcasts handled by PlaylistManagerReceiver. Shuffle and repeat modes are
 * stored in shared preferences and pushed to both the local playlist and the service's copy, while
 * track details are fetched by background tasks behind progress dialog 3 and shown in details
 * dialog 2.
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
 * The activity is the click listener for the control buttons wired in onCreate, and also the
 * adapter's row-click and context-menu callback, since refreshPlaylistView passes this activity
 * for both when it creates the PlaylistAdapter.
 */
public class Audio193327 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean hasShownIntro = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * key "none" whether ads may be shown.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
    /**
     * Holds the last background color passed to applyColors other than -1; a -1 there leaves the
     * current background of the controls bar alone.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. It is saved
     * as "StatusText", restored in onCreate and compared with the no_track string, so
     * updateControls and the Stopped handler can tell whether a real title or message is showing.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; it is null until the
     * first connection, so every playback path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Service instance from the cache binder; while it is null, download, delete and progress
     * actions fall back to starting AudioCacheService with an intent or do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A sync run that onStop cancels and drops, so it does not keep working after the activity
     * stops.
     */
    private Audio193327.CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated details layout, created with dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the details text; it is saved only while the dialog shows, re-applied
     * after layout in onPrepareDialog and reset to 0 by every new lookup.
     */
    int trackInfoScrollY;
    /**
     * These details strings are filled by a lookup, saved and restored with the instance state,
     * and rendered by onPrepareDialog, which hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. It is set before showDialog(3) and cleared once a
     * result is shown, the lookup fails or the progress dialog is cancelled; it is saved as a
     * parcelable so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup running behind the progress dialog; kept so that cancelling that dialog or destroying
     * the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose status page could not be used; the lookup's error callback
     * writes it, hence volatile. isNewBadHtml compares against it so that stream is not asked
     * again, and it survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list is built by the playlist manager instead of directly from resource
     * arrays; it decides between loading through the manager and building in onCreate, and whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play index is set, the first track is played once both the playlist
     * and the service are ready; whichever of refreshPlaylistView and onServiceConnected runs with
     * both present plays it and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item; null before the menu is created or when no refresh action is
     * needed, in which case startRefreshAnimation records the request instead of acting on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation requested before the menu existed; onCreateOptionsMenu starts it once
     * the item is found, and stopRefreshAnimation clears it so a later menu does not restart it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog is meant to be shown; set when a lookup result is displayed
     * and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the service's equivalent instance in
     * onServiceConnected, or by the manager's playlist when a load or expansion finishes, so index
     * and mode changes made here can then reach the service's copy too.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingTrackInfoLoader;
    /**
     * These views are looked up lazily on first use; onStop nulls the seek bar and title view so
     * the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel to build a fallback share text when no other text could be
     * formed.
     */
    int currentTrackIndex = -1;
    /**
     * Permission flow state: the sound type (1 ringtone, 2 notification, 3 alarm) and the track
     * position. -1 means nothing is pending, and every outcome of a request resets both fields to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the controls, title and times. The initial value is used only until
     * applyThemeColors, which onCreate calls, sets it from the theme or an accent.
     */
    private int tintColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from tintColor and the toolbar theme.
     */
    private int indicatorColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected, and bindingInProgress is set whenever
     * bindService is called for the audio service. onStart binds only when both are false, and
     * onStop unbinds when either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags decide which entries onCreateItemContextMenu offers and whether
     * onContextItemSelected acts on them; shareMenuEnabled decides whether the share options item
     * stays in the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the next blink tick applies to the current-time label; it flips on every
     * tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it can touch views from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to play automatically, taken from the intent's "AutoPlayTrack" extra or, after
     * recreation, from the saved state. -1 means none; it is reset to -1 as soon as it is handled,
     * so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Audio service binding. Besides storing the service, the connection reconciles the two
     * playlists and handles a pending auto-play, because the playlist may have become ready before
     * the service did.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; get() may yield null, which the
            // checks below allow for, while serviceBound is still set.
            Audio193327.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio193327.this.serviceBound = true;
            Audio193327.this.updateControls();
            // Reconnecting to a paused playback of this playlist starts the blinking time label,
            // the same cue the Paused broadcast gives.
            if ((Audio193327.this.audioService != null) && (Audio193327.this.isPlayingThisPlaylist()) && (Audio193327.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (Audio193327.this.timeBlinker != null) {
                    Audio193327.this.timeBlinker.start();
                }
            }
            if ((Audio193327.this.playlist != null) && (Audio193327.this.audioService != null)) {
                // If the service already holds an equivalent non-empty playlist, that instance is
                // adopted here and in the adapter, so both share one current index and one order.
                // If the service holds none or an empty one, it is given this playlist. A
                // different non-empty playlist in the service is left untouched.
                Playlist playlist = Audio193327.this.audioService.getPlaylist();
                if ((playlist != null) && (playlist.size() != 0)) {
                    if (Audio193327.this.playlist.isSamePlaylist(playlist)) {
                        Audio193327.this.playlist = playlist;
                        // Start position 0 and no auto-resume are set each time the service
                        // receives or keeps this playlist, matching what playTrack does.
                        Audio193327.this.audioService.startPosition = 0;
                        Audio193327.this.audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio193327.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio193327.this.audioService.setPlaylist(Audio193327.this.playlist);
                    Audio193327.this.audioService.startPosition = 0;
                    Audio193327.this.audioService.setAutoResume(false);
                }
                // The test reads as isStopped() or (isPaused() and a different playlist), since &&
                // binds tighter than ||. A stopped service with index 2 plays track 2; a service
                // paused on this same playlist keeps its paused track and only the index is
                // cleared.
                if (Audio193327.this.autoPlayTrackIndex >= 0) {
                    if (Audio193327.this.audioService.isStopped() || Audio193327.this.audioService.isPaused() && !Audio193327.this.playlist.isSamePlaylist(Audio193327.this.audioService.getPlaylist())) {
                        Audio193327.this.playTrack(Audio193327.this.autoPlayTrackIndex);
                    }
                    Audio193327.this.autoPlayTrackIndex = -1;
                    Audio193327.this.autoPlayPending = false;
                } else if (Audio193327.this.autoPlayPending) {
                    // Reached only without an auto-play index; the first track plays once and the
                    // flag is cleared.
                    Audio193327.this.playTrack(0);
                    Audio193327.this.autoPlayPending = false;
                }
            }
            // The icons follow the saved modes, which getShuffleMode and getRepeatMode read from
            // preferences before any playlist value.
            Audio193327.this.updateShuffleIcon(Audio193327.this.getShuffleMode());
            Audio193327.this.updateRepeatIcon(Audio193327.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            Audio193327.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The shared cache file "audio_cache.dat" is selected before mergeAndDelete is called
            // with this activity's own cache file name, so the selection is in place when that
            // call runs.
            Audio193327.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio193327.this.cacheServiceBound = true;
            Audio193327.this.audioCacheService.selectCacheFile("audio_cache.dat");
            Audio193327.this.audioCacheService.mergeAndDelete("Audio193327_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing this flag matters to onStop, which unbinds the cache connection only while
            // it or the audio binding flag is set.
            Audio193327.this.cacheServiceBound = false;
            Audio193327.this.pendingTrackInfoLoader = null;
        }
    };
    /**
     * Ticks alternate the current-time label between visible and invisible to mark paused
     * playback; stopTimeBlinking stops the timer and forces the label visible so it never stays
     * hidden.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio193327.this.currentTimeView != null) {
                if (Audio193327.this.timeBlinkVisible) {
                    Audio193327.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio193327.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio193327.this.timeBlinkVisible = !Audio193327.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time label once, then posts itself again after 1000 ms while the
     * service is playing, so the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            // Both the service and the seek bar must exist; otherwise the runnable does nothing
            // and is not posted again.
            if (Audio193327.this.audioService != null)
            if (Audio193327.this.seekBar != null) {
                position = Audio193327.this.audioService.getCurrentPosition();
                // -1 means the service has no position; the label then shows "0:00".
                if (position != -1) {
                    Audio193327.this.seekBar.setProgress(position);
                    Audio193327.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio193327.this.seekBar.setProgress(position);
                    Audio193327.this.setCurrentTimeText("0:00");
                }
                if (Audio193327.this.audioService.isPlaying())
                    Audio193327.this.seekBar.postDelayed(Audio193327.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * With the menu item present the action view is expanded at once; otherwise the request is
     * remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean flag = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Also clears the remembered request, so a menu created later does not start an animation that
     * has already been stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up again on each call
     * because onStop nulls it. When the service holds this playlist the bar is enabled and, once
     * prepared, gets the duration as maximum, the current position and a progress loop; otherwise
     * every control returns to the idle no-track state.
     */
    private void updateControls() {
        Audio193327.this.seekBar = (SeekBar)Audio193327.this.findViewById(R.id.seekbar);
        if (Audio193327.this.seekBar != null) {
            if ((Audio193327.this.audioService != null) && (Audio193327.this.isPlayingThisPlaylist())) {
                Audio193327.this.seekBar.setEnabled(true);
                if (!Audio193327.this.audioService.isPrepared()) {
                    Audio193327.this.seekBar.setProgress(0);
                } else {
                    Audio193327.this.seekBar.setMax(Audio193327.this.audioService.getDuration());
                    // The title is replaced with the service's now-playing text only when no title
                    // view is cached, no status text exists or no_track is showing, so a message
                    // set by a broadcast is not overwritten.
                    if ((Audio193327.this.trackTitleView == null) || (Audio193327.this.statusText == null) || (Audio193327.this.statusText.equals(Audio193327.this.getString(R.string.no_track)))) {
                        Audio193327.this.setTrackTitleText(Audio193327.this.audioService.getNowPlayingText());
                    }
                    int position = Audio193327.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio193327.this.seekBar.setProgress(position);
                        Audio193327.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio193327.this.seekBar.setProgress(0);
                        Audio193327.this.setCurrentTimeText("0:00");
                    }
                    int duration = Audio193327.this.audioService.getDuration();
                    Audio193327.this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop only while audio is actually playing.
                    if (Audio193327.this.audioService.isPlaying())
                        Audio193327.this.seekBar.postDelayed(Audio193327.this.progressUpdater, 1000L);
                }
                // Only changes made by the user seek, and only while the service holds this
                // playlist; the time label follows the thumb in every case. A seek is sent for
                // each progress change during a drag, not once at release.
                Audio193327.this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser)
                        if (Audio193327.this.audioService != null) {
                            if (Audio193327.this.isPlayingThisPlaylist())
                                Audio193327.this.audioService.seekTo(position);
                            Audio193327.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = Audio193327.this.audioService.isPlaying();
                Audio193327.this.updatePlayPauseButtons(playing);
            } else {
                // Idle state: the bar is disabled, both times read "0:00", the title shows
                // no_track, blinking stops and the list is redrawn against the new state.
                Audio193327.this.seekBar.setEnabled(false);
                Audio193327.this.seekBar.setProgress(0);
                Audio193327.this.updatePlayPauseButtons(false);
                Audio193327.this.setCurrentTimeText("0:00");
                Audio193327.this.setTotalTimeText("0:00");
                Audio193327.this.setTrackTitleText(Audio193327.this.getString(R.string.no_track));
                Audio193327.this.stopTimeBlinking();
                RecyclerView.Adapter adapter = Audio193327.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist itself reaches the manager through its static setCurrentPlaylist before the
     * service starts, because the intent only carries the file name "Audio193327_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193327.PlaylistManager.action.SAVE", null, Audio193327.this, Audio193327_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193327_playlist.json");
        Audio193327_PlaylistManager.setCurrentPlaylist(Audio193327.this.playlist);
        startService(intent);
    }

    /**
     * Both the timer and the label are needed; until the label has been looked up the timer is not
     * stopped either.
     */
    private void stopTimeBlinking() {
        if ((Audio193327.this.timeBlinker != null) && (Audio193327.this.currentTimeView != null)) {
            Audio193327.this.timeBlinker.stop();
            Audio193327.this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the listening-to text for an item. With a title, any non-empty artist, album and year
     * follow in that order, comma-separated in parentheses: title "Psalm 23", artist "Choir", no
     * album and year "1912" give "Psalm 23 (Choir, 1912)". Without a title, only the URL is used
     * and no parentheses are added. The URL is appended after a space only when the item shows its
     * URL. A null item gives an empty string.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String label = audioItem.title;
            String artist;
            String album;
            String year;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            // Without a title the URI is taken as it is, whatever hasShareableUrl says.
            if ((label == null) || (label.length() <= 0)) {
                label = audioItem.uri;
                if ((label != null) && (label.length() > 0))
                    text = audioItem.uri;
            } else {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                if ((artist == null) || (artist.length() <= 0)) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if ((album == null) || (album.length() <= 0)) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if ((year == null) || (year.length() <= 0)) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                // With album and year but no artist the result is "Title (Best of, 1912)"; with
                // only a year it is "Title (1912)".
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    label = label + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum)
                            label = label + ", " + album;
                        if (hasYear)
                            label = label + ", " + year;
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear)
                            label = label + ", " + year;
                    } else if (hasYear) {
                        label = label + year;
                    }
                    label = label + ")";
                }
                // A label "Psalm 23 (Choir)" and a shareable URI give "Psalm 23 (Choir) " followed
                // by the URI.
                if (!audioItem.hasShareableUrl()) {
                    text = label;
                } else {
                    if (label.length() > 0)
                        label = label + " ";
                    text = label + audioItem.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty one is returned as
        // is, so callers can test its length and fall back to a TrackLabels label.
        return text.length() > 0 ? Audio193327.this.getString(R.string.listening_to, new Object[]{text}) : text;
    }

    /**
     * Asks the manager to load the saved playlist file; the result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expansion. onCreate passes 0 when a details
     * dialog was showing or pending and one day otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193327.PlaylistManager.action.LOAD", null, Audio193327.this, Audio193327_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193327_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the task and pending item right away, then does all view work in a runnable on the
     * main-thread handler, so it may be called from a lookup callback on any thread. The progress
     * dialog is removed before dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackMetadata2) {
        Audio193327.this.trackInfoTask = null;
        Audio193327.this.pendingTrackInfoItem = null;
        if (Audio193327.this.handler != null)
            Audio193327.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio193327.this.removeDialog(3);
                    // Null and the object returned by TrackMetadata2.empty(), compared by
                    // reference, both give the bare item title and no stream section.
                    if ((trackMetadata2 == null) || (trackMetadata2 == TrackMetadata2.empty())) {
                        Audio193327.this.trackInfoTitle = audioItem.title;
                        Audio193327.this.trackInfoShoutcast = "";
                    } else {
                        // The song title goes after a blank line: "Morning Hymns", two line
                        // separators, then "Song A". An empty song title leaves only the item
                        // title.
                        String newline = System.getProperty("line.separator");
                        String title;
                        if (trackMetadata2.getSongTitle().length() > 0)
                            title = audioItem.title + newline + newline + trackMetadata2.getSongTitle();
                        else
                            title = audioItem.title;
                        Audio193327.this.trackInfoTitle = title;
                        String status;
                        // Status 0 reads as offline; any other value reads as online.
                        if (trackMetadata2.status == 0) {
                            status = getString(R.string.metadata_status_offline);
                        } else {
                            status = getString(R.string.metadata_status_online);
                        }
                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak, maximum and bitrate.
                        String shoutcast = status + newline + Audio193327.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackMetadata2.currentListeners), Integer.valueOf(trackMetadata2.uniqueListeners) }) + newline + Audio193327.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata2.peakListeners)}) + newline + Audio193327.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata2.maxListeners)}) + newline + Audio193327.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata2.bitrate)});
                        Audio193327.this.trackInfoShoutcast = shoutcast;
                    }
                    // A stream lookup gives no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
                    Audio193327.this.trackInfoArtist = "";
                    Audio193327.this.trackInfoAlbum = "";
                    Audio193327.this.trackInfoYear = "";
                    Audio193327.this.trackInfoDescription = audioItem.description;
                    Audio193327.this.trackInfoScrollY = 0;
                    Audio193327.this.showingTrackInfo = true;
                    Audio193327.this.showDialog(2);
                    String label;
                    // The analytics label depends on whether the URL still differs from
                    // lastBadHtml when this runs.
                    if (!isNewBadHtml(audioItem.uri))
                        label = "Invalid 7.html";
                    else
                        label = "Valid 7.html";
                    Analytics.logDetail("Audio", "Show Track Info", label);
                }
            });
    }

    /**
     * Sequential shows the shuffle drawable in the indicator color; shuffle keeps whatever
     * drawable the view already has and tints it with the accent. The default branch only serves
     * enum constants not named here.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)Audio193327.this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(Audio193327.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = Audio193327.this.indicatorColor;
                    break;
                case SHUFFLE:
                    color = Audio193327.this.tintColor;
                    break;
                default:
                    imageButton.setImageDrawable(Audio193327.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(Audio193327.this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then the icon, the
     * preference and an optional toast. Turning shuffle on reshuffles the service's playlist only
     * when its order differs from the local one; when onServiceConnected adopted the service's
     * instance both are one object, so it is shuffled once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist = null;
        if (Audio193327.this.playlist != null) {
            Audio193327.this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                Audio193327.this.playlist.shuffle();
        }
        if (Audio193327.this.audioService != null)
            playlist = Audio193327.this.audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((Audio193327.this.playlist == null) || (!playlist.hasSameOrder(Audio193327.this.playlist))))
                playlist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name and read back by readSavedShuffleMode through valueOf, so a
                // stored name must still match a constant or valueOf throws.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is in place before any later read in
                // the same handler.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * OFF shows the plain repeat drawable in the indicator color; ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain drawable, both in the accent. The colorPrimary filter set
     * for ALL_TRACKS is replaced by the filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)Audio193327.this.findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(Audio193327.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(Audio193327.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(Audio193327.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio193327.this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(Audio193327.this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist, the icon and the "REPEAT_MODE"
     * preference, which getRepeatMode reads before any playlist value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Both buttons get the same listener, which tells them apart by its which argument; dismissing
     * by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller says playing and the service holds this
     * playlist; in every other case the play button shows, so once both are found exactly one of
     * them is visible.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag1 = false;
        if ((flag) && (isPlayingThisPlaylist()))
            flag1 = true;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (!flag1)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (!flag1)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
    }

    // Whether a cached file for the given path exists on disk.
    private boolean isCachedFilePresent(String filePath) {
        // False until the cache service is bound; the service maps the cached file name to the
        // full path that is checked on disk.
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getItemPath(filePath)).exists();
    }

    /**
     * False for a null URL and for the URL last recorded as having no usable status page; true for
     * any other.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(Audio193327.this.lastBadHtml);
    }

    /**
     * type is the permission type (1 ringtone, 2 notification sound, 3 alarm) and doubles as the
     * permission request code; track is the track position. Both are kept in fields because
     * onRequestPermissionsResult only gets the request code back. Type 3 maps to sound type 4, the
     * value getSoundTypeName accepts for alarms.
     */
    private void requestWritePermission(int type, int track) {
        Audio193327.this.pendingPermissionType = type;
        Audio193327.this.pendingPermissionTrack = track;
        // Without storage access the user may first see an explanation; OK there requests the
        // permission with the pending type as request code, and the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(Audio193327.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio193327.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                Audio193327.this.pendingPermissionType = -1;
                                Audio193327.this.pendingPermissionTrack = -1;
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio193327.this.pendingPermissionType = -1;
                                Audio193327.this.pendingPermissionTrack = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio193327.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio193327.this.pendingPermissionType);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio193327.this.pendingPermissionType = -1;
                        Audio193327.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation is needed, so the request goes out directly and the pending
                // fields stay set for the result callback.
                ActivityCompat.requestPermissions(Audio193327.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
            return;
        }
        // Access is already granted: the sound is set now and the pending state is cleared.
        if (type == 1) {
            Audio193327.this.setTrackAsSound(track, 1);
        } else if (type == 2) {
            Audio193327.this.setTrackAsSound(track, 2);
        } else if (type == 3) {
            Audio193327.this.setTrackAsSound(track, 4);
        }
        Audio193327.this.pendingPermissionType = -1;
        Audio193327.this.pendingPermissionTrack = -1;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Explains why changing system settings is needed, then opens the system write-settings screen
     * for this package with request code 50; onActivityResult continues with the storage
     * permission when access was granted.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        Audio193327.this.pendingPermissionType = type;
        Audio193327.this.pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        Audio193327.this.pendingPermissionType = -1;
                        Audio193327.this.pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio193327.this.pendingPermissionType = -1;
                        Audio193327.this.pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        Audio193327.this.startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio193327.this.pendingPermissionType = -1;
                Audio193327.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Looked up once and cached; a missing view is tolerated.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * An accentColor of -1 means the tint comes from the toolbar theme's text color; if that theme
     * cannot be resolved the previous tint is kept. The indicator color starts equal to the tint
     * and becomes the theme's secondary color for that tint when the theme resolves. The tint then
     * goes to play, pause, prev, next, the title and both times; the indicator color goes to
     * shuffle and repeat.
     */
    private void applyThemeColors(int accentColor) {
        int themeResId;

        if (accentColor == -1) {
            themeResId = ThemeUtils.resolveResourceId(Audio193327.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context context = ThemeUtils.getThemedContext(Audio193327.this, themeResId);
                Audio193327.this.tintColor = ThemeUtils.getTextColor(context);
            }
        } else {
            Audio193327.this.tintColor = accentColor;
        }
        Audio193327.this.indicatorColor = Audio193327.this.tintColor;
        themeResId = ThemeUtils.resolveResourceId(Audio193327.this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context context = ThemeUtils.getThemedContext(Audio193327.this, themeResId);
            Audio193327.this.indicatorColor = ThemeUtils.getSecondaryColor(context, Audio193327.this.tintColor);
        }
        ImageView imageView = (ImageView)Audio193327.this.findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(Audio193327.this.tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)Audio193327.this.findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(Audio193327.this.tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)Audio193327.this.findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(Audio193327.this.tintColor);
        textView = (TextView)Audio193327.this.findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(Audio193327.this.tintColor);
        imageView = (ImageView)Audio193327.this.findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(Audio193327.this.tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)Audio193327.this.findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(Audio193327.this.tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)Audio193327.this.findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(Audio193327.this.indicatorColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)Audio193327.this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(Audio193327.this.indicatorColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)Audio193327.this.findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(Audio193327.this.tintColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones (type 1), that the device has phone service;
     * each failure shows its own toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the sound type, which must be 1, 2 or 4 because getSoundTypeName throws
     * for anything else.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        AudioItem audioItem = null;

        if (isExternalStorageMounted()) {
            if ((Audio193327.this.playlist != null)) {
                if (Audio193327.this.playlist.isValidIndex(trackIndex))
                    audioItem = Audio193327.this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream())
                        if ((!Audio193327.this.hasPhoneService()) && (soundType == 1)) {
                            Toast.makeText(Audio193327.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio193327.this, SetRingtoneService.class);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", Audio193327.this.playlist.folder);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", soundType);
                            Audio193327.this.startService(intent);
                        }
                    else
                        Toast.makeText(Audio193327.this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(Audio193327.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Audio193327.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(Audio193327.this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up once and cached; a missing view is tolerated.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Sets the local current index, then takes the item from the adapter, so nothing plays without
     * an adapter and an audio service. The service gets this playlist and a play intent carrying
     * the track index, and the title view is dropped so it is looked up again. When the service
     * reference exists but the binding was lost, the same play intent is used to bind again.
     */
    private void playTrack(int trackLocation) {
        if (playlist != null)
            playlist.setCurrentIndex(trackLocation);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(trackLocation);
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackLocation);
            startService(intent);
            trackTitleView = null;
            if (serviceBound)
                updateControls();
            else {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so later checks see the intended text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value, including the alarm's
     * permission type 3, throws IllegalArgumentException, so callers convert 3 to 4 first.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;
        }
        return Audio193327.this.getString(resId);
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return String.valueOf("Audio".toLowerCase()) + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A playlist shell with
     * name, current modes and the class name as id is handed over statically; the intent names the
     * arrays of files, titles, descriptions and types plus the save file, and asks for a save
     * after expanding. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193327.PlaylistManager.action.EXPAND", null, Audio193327.this.getApplicationContext(), Audio193327_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio193327.this);
        playlistBuilder.name = "Audio193327/playlist_53";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = Audio193327.this.getShuffleMode();
        playlistBuilder.repeatMode = Audio193327.this.getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio193327_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193327_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193327_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193327_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193327_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193327_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu callback, or
     * hands the new playlist to the existing adapter, then scrolls to the saved position. The
     * auto-play part mirrors onServiceConnected: whichever of the two runs with both playlist and
     * service present starts the track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193327);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex < 0) {
                if (!autoPlayPending)
                    return;
                // The same test as on connection: it plays when the service is stopped, or paused
                // on a different playlist.
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused()) && (!matches))
                    playTrack(0);
                autoPlayPending = false;
            } else {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused()) && (!matches))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
        }
    }

    /**
     * A fixed preferences file holding the shuffle and repeat modes, unlike getPreferences, which
     * is keyed by the activity class and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. readSavedRepeatMode falls back to OFF when the key is missing, so
     * the playlist and service values are consulted only when no preferences object is returned.
     * An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the playlist, then the service, and
     * finally sequential.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences sharedPreferences = getPrefs();
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences sharedPreferences = getPrefs();
        return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible and -1 comes back,
     * together with the playlist's player state name and current index, in this activity's own
     * preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist equivalent to this one, whether or not audio is
     * currently playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean booleanValue = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return booleanValue;
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for this, so writing system settings
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean flag = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = Settings.System.canWrite(this);
        return flag;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, a device without telephony; a missing manager counts as
     * having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the controls bar as it is; an accent of -1 makes applyThemeColors
     * derive the tint from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            Audio193327.this.controlsBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)Audio193327.this.findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(Audio193327.this.controlsBackgroundColor);
        }
        applyThemeColors(accentColor);
    }

    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 details)
     * and the item id the row position, which onContextItemSelected decodes. The details entry
     * needs an item and the ringtone entry also needs phone service; an invalid position yields an
     * empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled)
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return Audio193327.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        Audio193327.this.playTrack(position);
        getAnalyticsEventName();
        getString(R.string.Audio193327_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193327");
    }

    @Override
    protected final String getActivityTitle() {
        return Audio193327.this.getString(R.string.Audio193327_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return Audio193327.adHelper.isEnabled(Audio193327.this, "none");
    }

    @Override
    protected final void setContentLayout() {
        Audio193327.this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(Audio193327.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Code 50 comes back from the write-settings screen. If access was granted and a request is
     * pending, the storage permission step follows; otherwise the pending request is dropped.
     * Every result is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        requestWritePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons wired in onCreate. Previous and next move the service when it
     * holds this playlist; otherwise only the local current index moves and the list is redrawn to
     * show it.
     */
    @Override
    public void onClick(View view) {
        if (view != null)
        switch (view.getId())
        {
            // A two-way toggle: sequential turns to shuffle and any other mode to sequential, each
            // with a toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio193327.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                break;

            // Plays the playlist's current index, or 0 without a playlist; unlike playTrack it
            // does not reset auto-resume and does not bind.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int i = 0;
                    if (playlist != null)
                        i = playlist.getCurrentIndex();
                    intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", i);
                    intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getString(R.string.Audio193327_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193327");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }
    }

    /**
     * The item id is the row position set when the menu was built, and -1 goes to the base class.
     * Each handled group returns true, even when a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound entries first need permission to change system settings, then storage
                // access; each step keeps the type and position in the pending fields.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // The share text comes from buildShareText, with the listening_to string around a
                // TrackLabels label as fallback when it is empty.
                case 4:
                    if (shareContextEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String buildShareText = buildShareText(audioItem);
                                if (buildShareText.length() == 0)
                                    buildShareText = getString(R.string.listening_to, TrackLabels.getLabel(Audio193327.this, currentTrackIndex));
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", buildShareText);
                            } else {
                                Toast.makeText(Audio193327.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio193327.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Only queues the lookup: showDialog(3) makes onPrepareDialog start it for
                // pendingTrackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download, then play: a play intent for this track, with playlist id, manager
                // prefix, title and a wrapped playlist-load intent, becomes a PendingIntent handed
                // over with the download, either to the bound cache service or through a DOWNLOAD
                // intent. Each PendingIntent gets its own request code from RequestCodes.next, so
                // the two do not replace each other.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = Audio193327.this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, Audio193327.this, AudioService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193327_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                            Intent loadIntent = Audio193327_PlaylistManager.createLoadIntent(Audio193327.this, "Audio193327_playlist.json");
                            intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio193327.this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(Audio193327.this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                else {
                                    Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getString(R.string.Audio193327_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio193327");
                            }
                            else
                                Toast.makeText(Audio193327.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download without playback, through the bound cache service or, while it is not
                // bound, a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, Audio193327.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getString(R.string.Audio193327_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193327");
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                case 16:
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio193327.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio193327.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets saved progress to 0. For the current track of this playlist the service
                // also seeks to 0; for other rows only the cache entry changes, which needs the
                // cache service. The list is redrawn only when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or with a DELETE intent while
                // it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, Audio193327.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls stub before wiring the buttons, sets up the list, restores saved
     * state, then obtains the playlist: through the manager when the track list is expandable, or
     * built directly from the resource arrays otherwise. When the manager is already loading or
     * expanding, the playlist arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Audio193327.this.localBroadcastManager = LocalBroadcastManager.getInstance(Audio193327.this);
        Audio193327.this.setActivityTitle(R.string.Audio193327_activity_title);
        ViewStub viewStub = (ViewStub)Audio193327.this.findViewById(R.id.music_controls);

        if (viewStub != null) {
            // NO_ID keeps the id the inflated layout declares instead of giving its root the
            // stub's id.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (Audio193327.this.playButton == null) {
            Audio193327.this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (Audio193327.this.playButton != null) {
            Audio193327.this.playButton.setOnClickListener(Audio193327.this);
        }
        if (Audio193327.this.pauseButton == null) {
            Audio193327.this.pauseButton = (ImageButton)Audio193327.this.findViewById(R.id.pause);
        }

        if (Audio193327.this.pauseButton != null) {
            Audio193327.this.pauseButton.setOnClickListener(Audio193327.this);
        }

        ImageButton prevButton = (ImageButton)Audio193327.this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio193327.this);
        }
        ImageButton nextButton = (ImageButton)Audio193327.this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio193327.this);
        }
        ImageButton indicatorShuffle = (ImageButton)Audio193327.this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(Audio193327.this);
        }
        ImageButton indicatorRepeat = (ImageButton)Audio193327.this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(Audio193327.this);
        }
        Audio193327.this.recyclerView = (RecyclerView)Audio193327.this.findViewById(R.id.recycler);
        Audio193327.this.recyclerView.setHasFixedSize(true);
        Audio193327.this.layoutManager = new LinearLayoutManager(Audio193327.this);
        Audio193327.this.recyclerView.setLayoutManager(Audio193327.this.layoutManager);

        Bundle bundle = savedInstanceState;
        boolean isTrackInfoFirstShow;
        // Restores the details dialog fields, the status text and the menu flags written by
        // onSaveInstanceState.
        if (bundle != null) {
            isTrackInfoFirstShow = bundle.getBoolean("ShowingTrackInfo");
            Audio193327.this.showingTrackInfo = isTrackInfoFirstShow;
            Audio193327.this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending lookup counts like a showing dialog, so the playlist is loaded
            // without an age limit below.
            Audio193327.this.pendingTrackInfoItem = ((AudioItem)bundle.getParcelable("GettingTrackInfo"));

            if (Audio193327.this.pendingTrackInfoItem != null) {
                isTrackInfoFirstShow = true;
            }

            Audio193327.this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            Audio193327.this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            Audio193327.this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            Audio193327.this.trackInfoYear = bundle.getString("TrackInfoYear");
            Audio193327.this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            Audio193327.this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            Audio193327.this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            Audio193327.this.statusText = bundle.getString("StatusText");
            if (Audio193327.this.statusText != null) {
                Audio193327.this.setTrackTitleText(Audio193327.this.statusText);
            }
            Audio193327.this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            Audio193327.this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            Audio193327.this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            isTrackInfoFirstShow = false;
        }
        Intent intent = Audio193327.this.getIntent();
        if (intent != null) {
            // After recreation the saved value wins over the intent extra, so an index already
            // consumed, and saved as -1, does not play again after a rotation.
            Audio193327.this.autoPlayTrackIndex = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }
        Audio193327.this.autoPlayPending = false;
        if (!Audio193327_PlaylistManager.isLoadingOrExpanding(Audio193327.this)) {
            Audio193327.this.playlistExpandable = Playlist.isExpandable(Audio193327.this, R.array.Audio193327_track_types, R.array.Audio193327_track_files);
            if (Audio193327.this.playlistExpandable) {
                Audio193327.this.needRefreshAction = true;
                // Zero is passed when a details dialog was showing or pending; otherwise the saved
                // playlist may be up to a day old.
                long ageMillis = 0L;

                if ((!Audio193327.this.showingTrackInfo) && (!isTrackInfoFirstShow)) {
                    ageMillis = DateUtils.DAY_IN_MILLIS; // 24 hours
                }
                loadPlaylist(ageMillis);
            } else {
                // A non-expandable list is built here at once from the four resource arrays, with
                // the saved modes and the class name as id, and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio193327.this);
                builder.name = "Audio193327/playlist_53";
                builder = builder.addTracks(Audio193327.this, R.array.Audio193327_track_files, R.array.Audio193327_track_titles, R.array.Audio193327_track_descriptions, R.array.Audio193327_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = Audio193327.this.getShuffleMode();
                builder.repeatMode = Audio193327.this.getRepeatMode();
                builder.id = getClass().getName();
                Audio193327.this.playlist = builder.build();
                Audio193327.this.refreshPlaylistView();
            }
        } else {
            // The manager is already busy. Without saved state the flags are derived here; with it
            // they were restored above. An expansion in progress restarts the refresh animation.
            if (bundle == null) {
                Audio193327.this.playlistExpandable = Playlist.isExpandable(Audio193327.this, R.array.Audio193327_track_types, R.array.Audio193327_track_files);
                Audio193327.this.needRefreshAction = Audio193327.this.playlistExpandable;
            }
            if (Audio193327_PlaylistManager.isExpanding(Audio193327.this))
                startRefreshAnimation();
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        Audio193327.this.setVolumeControlStream(3);
        AdManager.loadBanner(Audio193327.this, (LinearLayout)Audio193327.this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)Audio193327.this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the tint from the toolbar theme.
        Audio193327.this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 the lookup progress. Dialogs opened with
     * showDialog are kept by the activity and reused until removeDialog, which is why
     * onPrepareDialog refills them each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                trackInfoView = LayoutInflater.from(Audio193327.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio193327.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio193327.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio193327.this.showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio193327.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog, so the next
                // showDialog(3) builds a fresh one and starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio193327.this.trackInfoTask != null) {
                            Audio193327.this.trackInfoTask.cancel(true);
                            Audio193327.this.trackInfoTask = null;
                            Audio193327.this.pendingTrackInfoItem = null;
                            Audio193327.this.removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    /**
     * The share item is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or removed.
     * The refresh item is kept only while needRefreshAction holds, and an animation requested
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (Audio193327.this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (Audio193327.this.needRefreshAction) {
            Audio193327.this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (Audio193327.this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            Audio193327.this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * The lookup is cancelled and the service reference dropped; unbinding is handled in onStop.
     */
    @Override
    public void onDestroy() {
        if (Audio193327.this.trackInfoTask != null) {
            Audio193327.this.trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        Audio193327.this.pendingTrackInfoItem = null;
        Audio193327.this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text and current item URI while the service is
     * prepared, then buildShareText for the playlist's current item, then a TrackLabels label. Now
     * playing "Psalm 23" with a shareable URI gives the listening_to text, a space and the URI.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if ((Audio193327.this.audioService != null) && (Audio193327.this.audioService.isPrepared())) {
                    String trackTitle = Audio193327.this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                        text = getString(R.string.listening_to, new Object[] { trackTitle });
                    AudioItem audioItem = Audio193327.this.audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUrl())) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + audioItem.uri;
                    }
                } else if ((Audio193327.this.playlist != null) && (Audio193327.this.playlist.getCurrentIndex() != -1)) {
                    text = Audio193327.this.buildShareText(Audio193327.this.playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, new Object[]{TrackLabels.getLabel(Audio193327.this, currentTrackIndex)});
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;

            // The list position is saved first, so refreshPlaylistView can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                Audio193327.this.expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio193327_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193327");
                Analytics.logDetail("Audio", "Refresh", null);
                break;

            case R.id.stop:
                if (Audio193327.this.audioService != null) {
                    Intent stopIntent = new Intent(Audio193327.this.audioService.getStopAction(), null, Audio193327.this, Audio193327.this.audioService.getClass());
                    Audio193327.this.startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The mode entries leave handled false, so the base class also receives them after the
            // mode is applied.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                Audio193327.this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (Audio193327.this.playlist != null) {
                    Audio193327.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (Audio193327.this.playlist != null) {
                    Audio193327.this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (Audio193327.this.playlist != null) {
                    Audio193327.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Saves the scroll position and playlist state whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        Audio193327.this.retainingConfiguration = false;
    }

    /**
     * For dialog 2, each section's heading, line and text show only when its string is non-empty,
     * and the title falls back to track_has_no_title. The description comes last; restoring the
     * scroll is posted so it runs after the dialog has laid out its text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2) {
            if ((Audio193327.this.showingTrackInfo) && (Audio193327.this.trackInfoView != null)) {
                textView = (TextView)Audio193327.this.trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if ((Audio193327.this.trackInfoTitle != null) && (Audio193327.this.trackInfoTitle.length() > 0))
                        textView.setText(Audio193327.this.trackInfoTitle);
                    else
                        textView.setText(R.string.track_has_no_title);
                }
                View artistHeading = Audio193327.this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = Audio193327.this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)Audio193327.this.trackInfoView.findViewById(R.id.artist_text);

                if ((Audio193327.this.trackInfoArtist != null) && (Audio193327.this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(Audio193327.this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View albumHeading = Audio193327.this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = Audio193327.this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)Audio193327.this.trackInfoView.findViewById(R.id.album_text);

                if ((Audio193327.this.trackInfoAlbum == null) || (Audio193327.this.trackInfoAlbum.length() <= 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(Audio193327.this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = Audio193327.this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = Audio193327.this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)Audio193327.this.trackInfoView.findViewById(R.id.year_text);
                if ((Audio193327.this.trackInfoYear == null) || (Audio193327.this.trackInfoYear.length() <= 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(Audio193327.this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = Audio193327.this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = Audio193327.this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)Audio193327.this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((Audio193327.this.trackInfoShoutcast == null) || (Audio193327.this.trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(Audio193327.this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = Audio193327.this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = Audio193327.this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)Audio193327.this.trackInfoView.findViewById(R.id.description_text);
                if ((Audio193327.this.trackInfoDescription == null) || (Audio193327.this.trackInfoDescription.length() <= 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                    return;
                }
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(Audio193327.this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)Audio193327.this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio193327.this.trackInfoScrollY);
                            }
                        });
                }
            }
        } else if (id == 3) {
            // Each time the progress dialog is prepared, a lookup starts for the pending item:
            // stream details for live streams, asset metadata for bundled assets, and
            // FileInfoTask for other URLs. The task is kept in trackInfoTask so cancelling the
            // dialog and onDestroy can stop it.
            final AudioItem audioItem = Audio193327.this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams skip the lookup when their URL is the recorded bad page and show
                // the item with empty stream details.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        Audio193327.this.pendingTrackInfoItem = audioItem;
                        MediaCallbacks.Listener streamCallback = new MediaCallbacks.Listener() {
                            @Override
                            public final void onMetadata(TrackMetadata2 info) {
                                Audio193327.this.showTrackInfo(audioItem, info);
                            }

                            @Override
                            public final void onError(String streamUrl, int code) {
                                // A stream without a usable status page is not asked again.
                                if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE)
                                    Audio193327.this.lastBadHtml = streamUrl;
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        Audio193327.this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }
                Audio193327.this.pendingTrackInfoItem = audioItem;
                MetadataCallback fileCallback = new MetadataCallback() {
                    @Override
                    public final void onMetadataLoaded(TrackMetadata info) {
                        // Runs on the UI thread. The file's tags fill artist, album and year;
                        // without tags they stay empty.
                        Audio193327.this.removeDialog(3);
                        Audio193327.this.trackInfoTask = null;
                        Audio193327.this.pendingTrackInfoItem = null;
                        Audio193327.this.trackInfoTitle = audioItem.title;
                        Audio193327.this.trackInfoArtist = (info != null ? info.artist : "");
                        Audio193327.this.trackInfoAlbum = (info != null ? info.album : "");
                        Audio193327.this.trackInfoYear = (info != null ? info.year : "");
                        Audio193327.this.trackInfoShoutcast = "";
                        Audio193327.this.trackInfoDescription = audioItem.description;
                        Audio193327.this.trackInfoScrollY = 0;
                        Audio193327.this.showingTrackInfo = true;
                        Audio193327.this.showDialog(2);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }
                };
                // Bundled assets are opened by path inside the playlist folder: folder "audio" and
                // URI "a.mp3" give "audio/a.mp3"; without a folder the URI itself is the path.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
                    Audio193327.this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path;
                        if ((folder == null) || ("".equals(folder)))
                            path = uri;
                        else
                            path = folder + "/" + uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the details show only title and
                        // description, via showTrackInfo with null metadata.
                        e.printStackTrace();
                        Audio193327.this.trackInfoTask = null;
                        Audio193327.this.pendingTrackInfoItem = null;
                        if (Audio193327.this.handler != null) {
                            Audio193327.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio193327.this.showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other URI is read by FileInfoTask as it is.
                FileInfoTask trackInfoTask = new FileInfoTask(fileCallback);
                Audio193327.this.trackInfoTask = trackInfoTask;
                trackInfoTask.execute(new String[] { audioItem.uri });
                return;
            }
            // Without a pending item, no lookup runs, the progress dialog is removed and the user is
            // told so.
            if (Audio193327.this.handler != null) {
                Audio193327.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio193327.this.removeDialog(3);
                        Toast.makeText(Audio193327.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes as getShuffleMode
     * and getRepeatMode report them; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = true;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        int id;
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(handled);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(handled);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the permission types, and 3 (alarm) becomes sound type 4 for
     * setTrackAsSound. Nothing is set unless the first result is a grant. The pending fields are
     * cleared after every result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Audio193327.this.setTrackAsSound(Audio193327.this.pendingPermissionTrack, 4);
                }
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, 1);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Audio193327.this.setTrackAsSound(Audio193327.this.pendingPermissionTrack, 2);
                }
                break;
        }
        Audio193327.this.pendingPermissionType = -1;
        Audio193327.this.pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, returning to the activity refreshes ads and re-reads the manager's
     * status: after an expansion the list is expanded again, after a save it is reloaded with a
     * one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (Audio193327.this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio193327_PlaylistManager.readStatus(Audio193327.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                Audio193327.this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
                Audio193327.this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Audio193327.this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The details scroll position is read from the live view only while the dialog shows;
     * otherwise the key is not written and restoring falls back to 0. Null strings are stored as
     * null and come back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", Audio193327.this.autoPlayTrackIndex);
        if (Audio193327.this.pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", Audio193327.this.pendingTrackInfoItem);
        outState.putString("LastBad7Html", Audio193327.this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", Audio193327.this.showingTrackInfo);
        if ((Audio193327.this.showingTrackInfo) && (Audio193327.this.trackInfoView != null)) {
            View view = Audio193327.this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                Audio193327.this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", Audio193327.this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", Audio193327.this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", Audio193327.this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", Audio193327.this.trackInfoArtist);
        outState.putString("TrackInfoYear", Audio193327.this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", Audio193327.this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", Audio193327.this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", Audio193327.this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", Audio193327.this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", Audio193327.this.playlistExpandable);
        outState.putString("StatusText", Audio193327.this.statusText);
    }

    /**
     * Binds the audio service, and the cache service beside it, only when neither bound nor
     * binding. Each of the three local receivers is registered only when not already registered,
     * and onStop unregisters and nulls them. updateControls shows the idle state until the
     * connection completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        Audio193327.this.playerType = PodcastPreferences.getPlayerType(Audio193327.this);

        if ((!Audio193327.this.serviceBound) && (!Audio193327.this.bindingInProgress)) {
            Audio193327.this.bindingInProgress = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, Audio193327.this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, Audio193327.this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(Audio193327.this, AudioCacheService.class), Audio193327.this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                Audio193327.this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                Audio193327.this.localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                Audio193327.this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * sync task, unbinds and unregisters, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio193327_PlaylistManager.isSavingOrExpanding(Audio193327.this))
                savePlaylist();
        }
        if (Audio193327.this.cacheSyncTask != null) {
            Audio193327.this.cacheSyncTask.cancel(true);
            Audio193327.this.cacheSyncTask = null;
        }
        // Read before the flags are cleared: onStart binds both services together, so a pending
        // audio binding also means the cache binding must be released.
        boolean bindPending = Audio193327.this.bindingInProgress;
        if (Audio193327.this.serviceBound || Audio193327.this.bindingInProgress) {
            unbindService(Audio193327.this.audioServiceConnection);
            Audio193327.this.serviceBound = false;
            Audio193327.this.bindingInProgress = false;
        }
        if (Audio193327.this.cacheServiceBound || bindPending) {
            unbindService(Audio193327.this.cacheServiceConnection);
            Audio193327.this.cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            Audio193327.this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            Audio193327.this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            Audio193327.this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        Audio193327.this.stopTimeBlinking();
        Audio193327.this.trackTitleView = null;
        Audio193327.this.seekBar = null;
        Audio193327.this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the ringtone service's results, registered in onStart for the RINGTONE_SET and
     * ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
                boolean errorSetting = "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the manager's results for this activity's playlist. Loaded and expanded playlists
     * take over the saved modes, are reconciled with the service and shown; a missing saved
     * playlist starts an expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Hands the loaded playlist to the service, keeping the current track if the service plays an equivalent list.
        private void syncLoadedPlaylist(Playlist playlist) {
            if ((audioService != null) && (playlist != null)) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null) {
                    Playlist.prepare();
                    // When the service's playlist is not the old local one but matches the new
                    // one, the new current index is worked out: the service's index when its item
                    // is the service's current item, otherwise the current item's position in the
                    // new list by identity, then by URI. A track now at position 4 after expansion
                    // thus gets index 4.
                    if (!playlist2.isIdentical(Audio193327.this.playlist)) {
                        if (!playlist2.isSamePlaylist(playlist))
                            return;
                        int currentIndex = playlist2.getCurrentIndex();
                        if ((currentIndex == -1) || (!AudioItem.areSame(playlist2.getItem(currentIndex), audioService.getCurrentItem()))) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);
                                if (currentIndex == -1)
                                    currentIndex = playlist.indexOfUri(currentItem.uri);
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // Only a valid index is applied; -1 leaves the new playlist's own current
                        // index.
                        if (playlist.isValidIndex(currentIndex))
                            playlist.setCurrentIndex(currentIndex);
                    }
                    // The playback state is copied from the service into the new playlist.
                    playlist.playerState = audioService.getState();
                }
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean flag = false;
            if ("com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service with
                // the old one; when true the service receives the new playlist again below.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))))
                    flag = true;
                Playlist.RepeatMode repeatMode = Audio193327.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio193327.this.getShuffleMode();
                Playlist playlist = Audio193327_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio193327.this.playlist = playlist;
                    Audio193327.this.playlist.repeatMode = repeatMode;
                    Audio193327.this.playlist.shuffleMode = shuffleMode;
                    syncLoadedPlaylist(Audio193327.this.playlist);
                    Audio193327.this.refreshPlaylistView();
                    Audio193327.this.updateShuffleIcon(Audio193327.this.getShuffleMode());
                    Audio193327.this.updateRepeatIcon(Audio193327.this.getRepeatMode());
                    // Saved right away, so the next start can load this version from the file.
                    Audio193327.this.savePlaylist();
                    if (flag) {
                        Audio193327.this.audioService.setPlaylist(Audio193327.this.playlist);
                        audioService.startPosition = 0;
                    }
                    Audio193327.this.updateControls();
                    if ((audioService != null) && (Audio193327.this.isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (Audio193327.this.timeBlinker != null)
                            Audio193327.this.timeBlinker.start();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so the list is expanded from the resource arrays
            // instead.
            if ("com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio193327.this.expandPlaylist();
                return;
            }
            if ("com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))))
                    flag = true;
                Playlist.RepeatMode repeatMode = Audio193327.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio193327.this.getShuffleMode();
                Playlist playlist = Audio193327_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio193327.this.playlist = playlist;
                    Audio193327.this.playlist.repeatMode = repeatMode;
                    Audio193327.this.playlist.shuffleMode = shuffleMode;
                    syncLoadedPlaylist(Audio193327.this.playlist);
                    Audio193327.this.refreshPlaylistView();
                    Audio193327.this.updateShuffleIcon(Audio193327.this.getShuffleMode());
                    Audio193327.this.updateRepeatIcon(Audio193327.this.getRepeatMode());
                    if (flag) {
                        Audio193327.this.audioService.setPlaylist(Audio193327.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                Audio193327.this.stopRefreshAnimation();
                return;
            }
            if ("com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // Only ERROR_EXPANDING is acted on; valueOf throws for a status name that is not a
            // PlaylistStatus constant.
            if ("com.solsarix.bible.luther.Audio193327.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio193327.this.stopRefreshAnimation();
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
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * buttons, seek bar and blinking label and redraw the list; position, now-playing text and
     * error broadcasts update the seek bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio193327.this.isPlayingThisPlaylist()) {
                return;
            }
            RecyclerView.Adapter adapter;
            String state;
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; Enum.valueOf throws for a missing or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio193327.this.audioService != null) {
                            Audio193327.this.setTrackTitleText(Audio193327.this.audioService.getNowPlayingText());
                        }
                        Audio193327.this.updatePlayPauseButtons(true);
                        Audio193327.this.stopTimeBlinking();
                        if (Audio193327.this.seekBar != null) {
                            Audio193327.this.seekBar.setProgress(0);
                        }
                        Audio193327.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio193327.this.seekBar == null) {
                            Audio193327.this.seekBar = (SeekBar)Audio193327.this.findViewById(R.id.seekbar);
                        }
                        if (Audio193327.this.seekBar != null) {
                            Audio193327.this.seekBar.setProgress(0);
                        }
                        Audio193327.this.setCurrentTimeText("0:00");
                        Audio193327.this.updatePlayPauseButtons(false);
                        Audio193327.this.stopTimeBlinking();
                        // On stop a real title is cleared to an empty string, while a showing
                        // no_track text stays.
                        if ((Audio193327.this.statusText != null) && (!Audio193327.this.statusText.equals(getString(R.string.no_track)))) {
                            Audio193327.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        Audio193327.this.updateControls();
                        Audio193327.this.updatePlayPauseButtons(true);
                        Audio193327.this.stopTimeBlinking();
                        break;
                    case Paused:
                        Audio193327.this.updatePlayPauseButtons(false);
                        if (Audio193327.this.timeBlinker != null) {
                            Audio193327.this.timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                adapter = Audio193327.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio193327.this.seekBar != null) {
                    int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    Audio193327.this.seekBar.setProgress(position);
                    Audio193327.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; a new title arriving while the service is stopped is
                // blanked when a real title was showing.
                String nowPlaying = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio193327.this.statusText != null) && (!Audio193327.this.statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                Audio193327.this.setTrackTitleText(nowPlaying);
            } else if (!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio193327.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Read from the background thread in doInBackground, so it must be set before the task is
         * executed.
         */
        Audio193327 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread and redraws only when the background pass changed something
            // and the task was not cancelled.
            if ((!isCancelled()) && (changed.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With an audio service the pass also reflects playback; when another playlist
                // plays, the current item is AudioItem.empty(), so no row counts as current.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // A downloaded flag survives only while caching is on and the file
                                // exists; with caching switched off, for example, the flag is
                                // cleared and changed becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The reverse case: the state says downloaded but the flag
                                    // does not. The flag is set when caching is on and the file
                                    // exists; otherwise the state falls back to NONE.
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.audioCacheService.setItemDownloaded(itemUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is on, unless
                                // they are not downloadable or are live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                        activity.audioCacheService.startDownload(item.uri);
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isPlaylistPlaying) || (!isCurrentItem))) {
                                    // A row marked playing or streaming that is not the current
                                    // item of this playlist is set to STOPPED.
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING from the service while
                            // playing, PAUSED while paused, and keeps its state otherwise.
                            if ((isPlaylistPlaying) && (isCurrentItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; rows whose flag and file
                    // agree are skipped with continue, so changed is set only for rows that were
                    // corrected.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.audioCacheService.setItemDownloaded(itemUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }
    }
}
