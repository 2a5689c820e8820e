/*
 * Shows an audio playlist in a RecyclerView with a transport bar (play, pause, previous, next,
 * shuffle, repeat and a seek bar) and drives playback through a bound AudioService, while a second
 * bound AudioCacheService downloads, cancels and deletes cached copies of tracks. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio193211_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. The fields playlist, audioService and cacheService are filled in by the
 * service connections and receivers and read by the UI methods, so most methods check them for
 * null first. Binding and receiver registration happen in onStart and are undone in onStop. Track
 * info is fetched by background tasks started when progress dialog 3 is prepared; their callbacks
 * fill the trackInfo fields and open info dialog 2. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local and the service playlist.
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

/**
 * Acts as its own click listener for the transport buttons and as the item click listener and
 * context-menu creator that PlaylistAdapter calls back into, so row taps arrive in onItemClick and
 * row long-presses in onCreateItemContextMenu.
 */
public class Audio193211 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity asks the same gate; shouldShowAds queries it with
     * the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Set by applyColors(int, int) from a title text color that is not -1, and painted onto the
     * music_controls layout.
     */
    private int backgroundColor;
    /**
     * Index handed to TrackLabels.getLabel to name the channel in share text when no track text
     * could be built.
     */
    int labelIndex = -1;

    /**
     * The list the recycler shows. It is replaced by the service's own instance when the service
     * already holds the same list, and by the manager's list on a loaded or expanded broadcast; it
     * stays null until one of these or onCreate sets it.
     */
    private Playlist playlist;

    /**
     * Both are created in onCreate before any playlist is shown; updateControls and several menu
     * handlers read the adapter through recyclerView without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides whether the playlist goes through the playlist manager (load, expand, save) instead
     * of being built directly; saved in instance state and read again in onRestart and onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the first track is started once a playlist and the service are both available.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index requested through the "AutoPlayTrack" extra or saved state; -1 means no request,
     * and it is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * These three flags gate both the context-menu entries that onCreateItemContextMenu adds and
     * the handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the per-track share entry in the context menu; shareMenuEnabled decides
     * whether the toolbar share item is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; compared with the no_track string to decide whether a new title is
     * needed.
     */
    private String statusText;
    private TextView titleView;

    /**
     * The trackInfo fields hold what info dialog 2 displays; showTrackInfo or the file callbacks
     * fill them, onPrepareDialog reads them, and onSaveInstanceState stores them so the dialog can
     * be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; a non-null value is what dialog 3 works on, and it is
     * saved as a parcelable so a fetch in progress is requested again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL for which the stream info fetch last ended with a no-page or bad-page error;
     * isNewBadHtml compares against it so that URL is not fetched again and its info is shown
     * without metadata instead.
     */
    volatile String lastBad7Html;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK and cancel listeners and saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Toolbar refresh item whose action view is expanded to show work in progress; null until
     * onCreateOptionsMenu finds it, and null again when the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a startProgress call made before the menu existed, so onCreateOptionsMenu can start
     * it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the menu; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Expanding the refresh item's action view marks the playlist work as running; a request made
     * before the menu exists is only recorded.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else // The refresh button is initialized in onCreateOptionsMenu
            startProgressWhenReady = true;
    }

    /**
     * Clears the recorded request even when the menu does not exist yet, so a later
     * onCreateOptionsMenu does not start the progress display.
     */
    private void stopProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * leaves it set.
     */
    private AudioService audioService;

    private int pendingType = -1; // a SetRingtoneService ringtone type request code
    /**
     * Track index waiting for the ringtone flow to finish its permission steps; -1 when nothing is
     * pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * The three receivers are registered on the local broadcast manager in onStart and
     * unregistered and nulled in onStop, so each onStart registers fresh ones.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * connected is set once the audio service connection is up; binding is set when bindService is
     * requested and only cleared in onStop, so together they stop startOrBindService from binding
     * twice.
     */
    private boolean connected = false;
    private boolean binding = false;

    /**
     * Set once the cache service connection is up; onStop uses it with binding to decide whether
     * to unbind cacheConnection.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread; track info results are delivered to the dialogs through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Visibility to apply on the next blink tick; run flips it after each tick so the current time
     * alternates between shown and hidden.
     */
    private boolean blinkOn = false;

    // toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The current time view is looked up lazily by setCurrentTimeText, so a tick before
            // that lookup does nothing.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Looked up lazily because onCreate inflates the music controls stub before they exist in the
     * hierarchy.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Placeholder tint until applyColors replaces it; tintColor colors active controls and
     * dimColor the shuffle and repeat indicators in their off state.
     */
    private int tintColor = -536870913;
    private int dimColor = -536870913;

    /**
     * Reused so a new message replaces the text of the toast already showing instead of queuing
     * another.
     */
    private Toast toast = null;

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is found.
     */
    private int displayRotation = -1;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads "listIndex" from this activity's private preferences (0 when missing) and scrolls the
     * list to that position.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first completely visible row; findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, which is saved as 0. The player state name and current track
     * are stored beside it, and commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL, so null comes back only when getPrefs returns null; a
     * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * A missing key yields OFF, so null comes back only when getPrefs returns null; a stored name
     * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * The fallback chain below runs only when savedShuffleMode returns null; in that case the
     * local playlist wins over the service, and SEQUENTIAL is used when neither is available.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            // shuffle mode is not saved, so use current playlist mode or service mode
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same fallback order as currentShuffleMode: saved mode, then local playlist, then service,
     * then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            // repeat mode is not saved, so use current playlist mode or service mode
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the recycler
     * keeps its adapter; the saved scroll position is restored after each update.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,  playlist,
                        R.layout.audio_list_row_audio193211);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            restoreListIndex();

            // Autoplay waits until both a playlist and the service exist; otherwise the requests
            // stay pending for onServiceConnected.
            if (playlist != null && audioService != null) {
                // autoPlayTrack has priority over pendingAutoPlay. A track is started only when
                // the service is stopped, or is paused on a different playlist; a session
                // that is playing, or paused on this list, is left alone.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when the service state blocked playback, so the request is not
                    // retried later.
                    autoPlayTrack = -1;
                }
                else if (pendingAutoPlay) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }
                else
                    return;
                // Reached only after one of the two requests was handled, so the pending flag is
                // dropped even if playback was not started.
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of the two buttons: pause only when isPlaying is true and the service
     * holds this playlist, play otherwise, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the cache file name to a path through the cache service and checks that the file
     * exists; null, empty names or an unbound cache service give false.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with the service's playback state; it dereferences the activity field, which must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask<Integer, Long, Boolean> {
        Audio193211 activity;

        @Override
        protected Boolean doInBackground(Integer... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty stands in so no item of
                    // this list counts as the current one.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry flagged downloaded whose file is gone, or whose copy
                                // should not be kept because caching is off, loses its downloaded
                                // flag.
                                if (cacheItem.downloaded) {
                                    boolean cached = keepCached && activity.isCachedFile(cacheItem.fileName);
                                    if (!cached) {
                                        activity.cacheService.setItemDownloaded(uri, false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = keepCached && activity.isCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // A queued entry is started when auto download is on and the item
                                // is downloadable and not a live stream; an entry marked playing
                                // or streaming that is not the service's current item on this list
                                // is marked stopped.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        !(sameList && sameItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // The service's current item takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves the entry as it is.
                            if (sameList && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemState(uri, activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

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
                    // Without a bound audio service only the downloaded flag and file presence are
                    // reconciled; the continue statements skip entries that already agree, so
                    // changed is set only for entries that were updated.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cached = keepCached && activity.isCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cached = keepCached && activity.isCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Skipped after cancellation; otherwise the rows are refreshed only if doInBackground
         * reported a change.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A textColor of -1 means take the text color of the toolbar theme; when that theme attribute
     * does not resolve, tintColor keeps its previous value. dimColor is the theme's secondary
     * color for the tint, or the tint itself when the theme is missing.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                tintColor = textColor;
            }
        }
        else {
            tintColor = textColor;
        }
        dimColor = tintColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), tintColor);
        }

        // Active controls (play, pause, title, times, previous, next) get the tint, while the
        // shuffle and repeat indicators start dimmed; updateShuffleButton and updateRepeatButton
        // later re-tint them for their mode.
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Looks the seek bar up again on each call because onStop clears the field. With this playlist
     * in the service, a prepared player sets the bar's maximum to the duration and shows position
     * and duration, each reported -1 being shown as 0:00; otherwise the controls are reset to the
     * no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when there is no title view
                    // yet, no saved text, or the text still reads no_track, so a title set by a
                    // broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the one-second polling loop; progressUpdater reposts itself for as
                    // long as the service keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // the listener is replaced on every call; only user drags (fromUser true) seek, and only
                // while this playlist is playing
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) // This happens when we are tracking touches
                        {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // Refreshes the rows so no item stays marked as current once the service no longer
                // holds this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The view is cached after the first lookup; onStop does not clear this field, unlike the
     * title view and seek bar.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Records the text before touching the view, so statusText stays current for saving even when
     * the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops blinking and leaves the time visible; does nothing while the time view has not been
     * looked up yet.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection to the playback service; once connected it refreshes the controls, restarts the
     * pause blink and decides which playlist instance the activity and the service share.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            // serviceRef.get() can come back null, which is why the following steps check
            // audioService before use.
            audioService = (AudioService)binder.serviceRef.get();
            connected = true;
            updateControls();

            // A session that is already paused on this list when the activity attaches resumes
            // blinking the time.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks receives this playlist without starting playback;
                // autoResume is switched off so it does not resume on its own.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // like updateList, this plays the requested track only when the service is stopped
                // or paused on another list
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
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
            // Reapplies both indicators now that the service can serve as a fallback source for
            // the modes.
            updateShuffleButton(currentShuffleMode());
            updateRepeatButton(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            connected = false;
        }
    };

    /**
     * Connection to the cache service; the shared cache file is selected first and mergeAndDelete
     * is then called with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio193211_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Both services are bound with BIND_AUTO_CREATE, which creates them if needed; the binding
     * flag stops a second request while the first connection is still pending.
     */
    private void startOrBindService() {
        if (!connected && !binding) {
            binding = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // the cache service is bound beside it, so downloads and deletions go to it directly
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores it
     * under "REPEAT_MODE" with a synchronous commit, and shows the toast when a non-empty message
     * is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatButton(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF (and any other value) shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon
     * tinted, and ALL_TRACKS the plain repeat icon tinted; the final setColorFilter call decides
     * the color.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (mode) {
                default:
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * turning shuffle on reshuffles this playlist. The service's list is shuffled on its own only
     * when its order differs from ours. Switching to SEQUENTIAL only sets the mode; no
     * reorder call is made here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service may hold a separate playlist instance, so its mode is set on its own.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Without a local playlist the service list is reshuffled unconditionally; with one,
            // hasSameOrder compares against the order the local shuffle just produced, so a
            // service sharing the same instance is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it; SEQUENTIAL resets the drawable and dims it;
     * any other value also resets and dims, returning early.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal with back or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request first so the asynchronous permission result can finish it. The request
     * code passed to requestPermissions is the type itself (1 ringtone, 2 notification, 3 alarm),
     * which onRequestPermissionsResult maps back. With permission already granted it proceeds at
     * once; for example type 3 becomes setRingtone(trackIndex, 4).
     */
    private void requestStoragePermissionAndSet(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Uses pendingType as the request code, since this runs later
                                    // from the dialog.
                                    ActivityCompat.requestPermissions(Audio193211.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                }
                                else {
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then asks the user to grant settings write access in the system screen;
     * the result arrives in onActivityResult with request code 50, which continues to the storage
     * permission step.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                            startActivityForResult(intent, 50);
                        }
                        else {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for type 1 (ringtone); each failure shows a toast and returns. On
     * success SetRingtoneService is started with the item, the playlist folder and the ringtone
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a ringtone type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound;
     * any other value throws IllegalArgumentException, so callers must pass one of these.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as the maximum age
     * in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void requestLoadPlaylist(long maxAge) {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193211.PlaylistManager.action.LOAD", null,
                this, Audio193211_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193211_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Hands the manager a playlist built here without tracks but with this activity's name, id and
     * current modes, plus the resource ids of the track arrays, and asks it to expand and then
     * save the result. The progress display runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193211.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio193211_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193211/playlist_15";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        Audio193211_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio193211_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio193211_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio193211_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193211_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193211_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startProgress();
    }

    /**
     * Moves the local cursor first so the rows reflect the choice even when the service is not
     * bound. Playback needs both an adapter item at the index and a service reference; the play
     * command goes through startService so the service keeps running after unbinding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);

            startService(intent);

            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;
            // When the connection was lost while a service reference is still held, it binds again
            // with the play intent and leaves the control refresh to onServiceConnected.
            if (!connected) {
                binding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getString(R.string.Audio193211_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193211");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; devices reporting PHONE_TYPE_NONE do
     * not, which is how setRingtone and the context menu exclude them from ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A titleTextColor of -1 leaves the controls background alone; statusTextColor is passed on,
     * where -1 means take the color from the toolbar theme.
     */
    @Override
    protected final void applyColors(int titleTextColor, int statusTextColor) {
        if (titleTextColor != -1) {
            backgroundColor = titleTextColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyColors(statusTextColor);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContentLayout);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193211_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes from requestWriteSettings; if access was granted and a request is
     * still pending, the flow continues to the storage permission step, otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingType, pendingTrackIndex);
                }
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the controls, restores dialog and progress state, picks up any autoplay request and
     * chooses how the playlist is obtained; binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193211_activity_title);

        // setInflatedId(NO_ID) keeps the id from the inflated layout's root instead of overriding
        // it, which applyColors relies on when it looks up music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the recycler, so it can skip relayout of its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoRequested;
        // A saved pending info item means a fetch was under way, which counts as a track info
        // request even if the dialog was not yet showing.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoRequested;
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null)
                trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // After recreation the saved value is used; it is -1 once the request was handled, so
            // the intent's track is not started a second time.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // With the manager idle, expandability is decided from the track type and file arrays: an
        // expandable list is loaded from its saved file, with a one-day maximum age unless track
        // info is being shown or requested, in which case 0 is passed; a plain list is built at
        // once and shown.
        if (!Audio193211_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(Audio193211.this,
                    R.array.Audio193211_track_types, R.array.Audio193211_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Load the saved expanded playlist; if it can't be loaded, it is expanded again
                requestLoadPlaylist(!showingTrackInfo && !trackInfoRequested ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193211/playlist_15";
                builder = builder.addTracks(this, R.array.Audio193211_track_files,
                        R.array.Audio193211_track_titles, R.array.Audio193211_track_descriptions,
                        R.array.Audio193211_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        }
        else { // the playlist manager is still loading or expanding the playlist
            // While the manager is busy, a fresh start derives the flags from the arrays, whereas
            // a recreated activity keeps the values restored above.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(Audio193211.this,
                        R.array.Audio193211_track_types, R.array.Audio193211_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio193211_PlaylistManager.isExpanding(this)) {
                startProgress(); // the refresh item is created later, so it will start spinning then
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContentLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the player type, binds both services and registers the three local receivers; each
     * receiver is created only when its field is null, which onStop ensures. updateControls shows
     * the state known so far; the connection callback refreshes it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        startOrBindService();

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateControls();
    }

    /**
     * Only expandable playlists are refreshed here, based on the manager's stored status: EXPANDED
     * triggers a new expansion, SAVED a load with a one-day maximum age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio193211_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestLoadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the scroll position, player state and current track so restoreListIndex can reuse
     * them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();

        retainingInstance = false;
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

    /**
     * Cancels the running info fetch and drops the pending item so it is not saved or resumed,
     * then releases the service reference and stops blinking.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Dialog 2 is refilled each time it is shown, and dialog 3 starts the fetch each time it is
     * shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Each optional field shows its heading, divider and text only when it is non-empty;
        // otherwise all three are hidden, so empty fields leave no gap.
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been laid out;
                            // scrolling earlier could not reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask unless the URL last failed, in
                // which case the info opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamCallback streamCallback = new StreamCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    FileCallback fileCallback = new FileCallback(this, item);
                    // Asset tracks are opened relative to the playlist folder: folder "audio" and
                    // uri "a.mp3" open "audio/a.mp3"; with no folder the uri is used alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder))
                                url = folder + '/' + url;
                            assetTask.execute(getAssets().openFd(url));
                        }
                        catch (IOException exception) {
                            exception.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new FileErrorCallback(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(fileCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
            else {
                // Without an item the dismissal and toast are posted to the main handler, and the
                // failure is logged.
                if (mainHandler != null) {
                    mainHandler.post(new NoItemCallback(this));
                }
                Analytics.logDetail("Audio", "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    /**
     * Dialog 2 holds the info view, and both its OK button and cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes the
     * dialog, so the next request creates and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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
                }
                break;

            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Clears the request state at once, then posts the dialog changes to the main handler so this
     * can be called from a task callback. For a stream with metadata, title "Radio" and song
     * "Song" become "Radio", a blank line, then "Song"; an empty song title leaves the item title
     * alone.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metaData) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutCast;
                    if (metaData != null && metaData != TrackMetadata2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = metaData.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + metaData.getSongTitle() : item.title;
                        // A non-zero status reads as online; listener counts and bitrate follow on
                        // separate lines.
                        shoutCast = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, metaData.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, metaData.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, metaData.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutCast = "";
                    }
                    trackInfoShoutcast = shoutCast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Logs "Valid 7.html" when the URL differs from the last failing one.
                    String valid = isNewBadHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.logDetail("Audio", "Show Track Info", valid);
                }
            });
        }
    }

    /**
     * ends a track info request: the fetch is finished, so there is nothing left to cancel or
     * restore
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * the info dialog opens at its top
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null URL other than the last one that failed; with lastBad7Html "u1", "u2"
     * gives true and "u1" false, and a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null && !url.equals(lastBad7Html)) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the autoplay request, any fetch in progress and all info fields; the scroll offset is
     * read from the live dialog view only while it is showing, otherwise the value from the last
     * refill is not stored.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);

        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBad7Html);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View findView = trackInfoView.findViewById(R.id.scrollview);
            if (findView != null) {
                trackInfoScrollY = findView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds and unregisters.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio193211_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but has not connected yet still has to be unbound; both
        // services were bound together, so the same flag covers the cache service.
        boolean bindsMade = binding;
        if (connected || bindsMade) {
            unbindService(audioConnection);
            connected = false;
            binding = false;
        }
        if (cacheBound || bindsMade) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // The title view and seek bar are looked up again after restart; a null seek bar also
        // stops progressUpdater.
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * Polls once a second while the service plays; it ends when there is no service, the seek bar
     * was cleared in onStop, or playback stopped. A position of -1 is passed to setProgress, which
     * clamps it to the bar's minimum.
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
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * The list travels to the manager through its static setLoadedPlaylist, not in the intent; the
     * PLAYLIST_SAVED answer triggers nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193211.PlaylistManager.action.SAVE",
                null, this, Audio193211_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193211_playlist.json");
        Audio193211_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current track (0 without a playlist);
     * pause and stop forward the matching service actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio193211_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193211");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list the service moves to the previous track;
                // otherwise only the local cursor moves and the rows are refreshed, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(Audio193211.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(Audio193211.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step with a toast.
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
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
     * The group id selects the action and the item id carries the track index, as set by menu.add
     * in onCreateItemContextMenu; an item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 opens the progress dialog, whose preparation starts the info fetch for this
        // track.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 start the ringtone flow only when their feature flag is on, asking first
        // for settings write access when it is missing.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = getNowPlayingText(item);
                            // Falls back to a listening-to text naming the channel label when the
                            // item gives no text.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // every PendingIntent gets its own request code from RequestCodes.next();
                        // with a shared code and equal intents, getService with flags 0 would
                        // return the existing PendingIntent with its old extras
                        int requestCode = RequestCodes.next();
                        // Builds a play command for the service that identifies the track, the
                        // playlist id and a pending load intent for the saved playlist; the cache
                        // service downloads the item and fires the play intent when done.
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio193211_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio193211_PlaylistManager.createLoadIntent(this,
                                "Audio193211_playlist.json");
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio193211_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193211");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    // Download without playback, only for downloadable items that are not live
                    // streams.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio193211_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193211");
                break;
            case 16:
                // Pause and stop apply only when the chosen track is the service's current track
                // on this list.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewinds: the current track seeks to 0 and its cached progress is reset; any
                // other track only has its cached progress reset, which needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, by direct call when the cache service is bound and by
                // DELETE command otherwise.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The row position becomes each entry's item id; the ringtone entry also needs telephony,
     * matching the check in setRingtone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request codes are the pending types: 1 sets a ringtone, 2 a notification sound, 3 an alarm
     * sound (type 4). A denial does nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    // hands a loaded playlist to the audio service, keeping the service's current track
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // With no playlist in the service it simply receives the loaded list. If the service holds
        // a different list, it is left untouched.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it still points at the item the service
                    // plays; otherwise the playing item is searched in the loaded list, first as
                    // an item and then by uri. For example, if index 4 no longer matches and the
                    // item sits at 2 in the loaded list, 2 becomes current; an index not found is
                    // not applied.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex))
                        loadedPlaylist.setCurrentIndex(currentIndex);
                }
                // Copies the service's playback state so the rows show the right play or pause
                // marker.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores every broadcast while the service holds another list, so playback elsewhere never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist)
                return;

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // playing refreshes the controls and stops blinking, preparing shows the new title
                // and zeroes the time, paused starts blinking, and stopped zeroes the controls and
                // blanks the title unless it reads no_track; the rows are refreshed after each
                // state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetBlink();
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a title that is not no_track is
                // blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title with their message.
                String msg = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles manager results: a loaded or expanded list replaces the local one and is handed to
     * the service, a list that could not be loaded is expanded instead, and an expansion error
     * stops the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because it compares the service's
                // list with the old local one.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes override those read from the file, so the user's last choice
                // survives a reload.
                Playlist.RepeatMode savedRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio193211_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    applyLoadedPlaylist(playlist);

                    updateList();
                    updateShuffleButton(currentShuffleMode());
                    updateRepeatButton(currentRepeatMode());

                    // Saves the loaded list back through the manager.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without saving again or refreshing the controls, since
                // the manager saves after expanding; the progress display is stopped either way.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio193211_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    applyLoadedPlaylist(playlist);

                    updateList();
                    updateShuffleButton(currentShuffleMode());
                    updateRepeatButton(currentRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopProgress();
            }
            else if ("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.solsarix.bible.luther.Audio193211.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error stops the progress display; other error statuses
                    // leave it running.
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        stopProgress();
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
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Checks the radio items matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
        if (groupItem != null) {
            SubMenu subMenu = groupItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:   itemId = R.id.shuffle_mode_off; break;
                    default:
                    case SHUFFLE:    itemId = R.id.shuffle_mode_on; break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        groupItem = menu.findItem(R.id.repeat_mode);
        if (groupItem != null) {
            SubMenu subMenu = groupItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    default: case OFF        : itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK  : itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is shown as an action with its icon, or removed; the refresh item is kept
     * only when needRefreshAction is set, and a progress start recorded before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean applied = false;
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position before the list is replaced by the new expansion.
            case R.id.refresh: {
                handled = true;

                saveListState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio193211_activity_title);
                Analytics.trackEvent("Audio",
                        "Refresh",
                        "Audio193211");
                Analytics.logDetail("Audio",
                        "Refresh",
                        null);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = applied;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = applied;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatModeClicked(Playlist.RepeatMode.OFF);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatModeClicked(Playlist.RepeatMode.ONE_TRACK);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatModeClicked(Playlist.RepeatMode.ALL_TRACKS);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // With a prepared service the text comes from its now-playing text plus a shareable
            // URL of its current item; otherwise from the playlist's current item; with nothing
            // found, a listening-to text naming the channel label is used.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += ' ';
                        nowPlayingText += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(currentItem);
                    }
                }
                String text = nowPlayingText;
                if (text.length() == 0) {
                    String channelName = TrackLabels.getLabel(this, labelIndex);
                    text = getString(R.string.listening_to, channelName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                }
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * With no title but a uri, the uri alone is used even when it is not shareable; album and year
     * alone give "T (B, 1999)". A null item or one with neither title nor uri yields the empty
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        // title "T", artist "A" and year "1999" give "T (A, 1999)"; with no title the URL alone is
        // used. A non-empty result is wrapped in the listening_to text.
        String nowplaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowplaying += title + " (";
                    if (hasArtist) {
                        nowplaying += artist;
                        if (hasAlbum) {
                            nowplaying += ", " + album;
                            if (hasYear) {
                                nowplaying += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            nowplaying += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowplaying += album;
                        if (hasYear) {
                            nowplaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowplaying += year;
                    }
                    nowplaying += ")";
                }
                else {
                    nowplaying += title;
                }
                // A shareable URL is appended after a space.
                if (item.hasShareableUrl()) {
                    if (nowplaying.length() > 0)
                        nowplaying += ' ';
                    nowplaying += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowplaying = item.uri;
                }
            }
        }
        nowplaying = nowplaying.length() > 0 ? getString(R.string.listening_to, nowplaying) : nowplaying;
        return nowplaying;
    }

    /**
     * Menu choices change the repeat mode without a toast.
     */
    private void repeatModeClicked(Playlist.RepeatMode mode) {
        setRepeatMode(mode, null);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Receives stream info results for one item; metadata goes to showTrackInfo, which posts the
     * dialog work to the main handler.
     */
    static final class StreamCallback implements MediaCallbacks.Listener {

        final Audio193211 audio;
        final AudioItem item;

        StreamCallback(Audio193211 bibleAudio, AudioItem item) {
            this.audio = bibleAudio;
            this.item = item;
        }

        // Show the track info
        @Override
        public final void onMetadata(TrackMetadata2 metadata) {
            audio.showTrackInfo(item, metadata);
        }

        /**
         * Only codes -3 and -1 keep their message; other errors are ignored and leave lastBad7Html
         * unchanged.
         */
        @Override
        public final void onError(String streamUrl, int code) {
            // Keep the stream URL for error codes -3 and -1
            if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
            {
                audio.lastBad7Html = streamUrl;
            }
        }
    }

    /**
     * Receives file or asset metadata for one item: dismisses the progress dialog, fills the info
     * fields (empty artist, album and year when metadata is null) and opens dialog 2 at its top.
     */
    static final class FileCallback implements MetadataCallback {

        final Audio193211 audio;
        final AudioItem item;

        FileCallback(Audio193211 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        // Show the track info
        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            // Dismiss the dialog
            audio.removeDialog(3);

            audio.resetTrackInfo();
            audio.trackInfoTitle = item.title;

            if (metadata != null) {
                audio.trackInfoArtist = metadata.artist;
                audio.trackInfoAlbum = metadata.album;
                audio.trackInfoYear = metadata.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            audio.updateTrackInfoViews();

            // Show the dialog
            audio.showingTrackInfo = true;
            audio.showDialog(2);

            // Track this event
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when the asset could not be opened: shows dialog 2 with only the item's title and
     * description.
     */
    static final class FileErrorCallback implements Runnable {

        final Audio193211 audio;
        final AudioItem item;

        FileErrorCallback(Audio193211 bibleAudio, AudioItem item) {
            this.audio = bibleAudio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Dismiss the dialog
            audio.removeDialog(3);

            audio.resetTrackInfo();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            audio.updateTrackInfoViews();

            // Show the dialog
            audio.showingTrackInfo = true;
            audio.showDialog(2);

            // Track this event
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when no item was pending: closes the progress dialog and shows a toast instead of the
     * info dialog.
     */
    static final class NoItemCallback implements Runnable {

        final Audio193211 audio;

        NoItemCallback(Audio193211 bibleAudio) {
            this.audio = bibleAudio;
        }

        @Override
        public final void run() {
            // Dismiss the dialog
            audio.removeDialog(3);

            // Show a 'unable to get track info' toast
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
