/*
 * Presents a track list for one playlist and drives playback through a bound AudioService, while
 * AudioCacheService handles downloads and a playlist manager service loads, expands and saves the
 * list as JSON. onCreate builds the list from resource arrays or asks the manager for it; onStart
 * binds both services and registers three local broadcast receivers; onStop saves, unbinds and
 * unregisters them, so those steps must stay paired. User actions go out as start-service intents
 * carrying an action and a track index, and state comes back as local broadcasts that refresh the
 * now-playing bar: seek bar, times, title, play/pause buttons and a time display that blinks while
 * paused. The context menu uses its group id as the command and its item id as the track index,
 * covering sound settings behind a permission chain, sharing, downloads and a track info dialog
 * filled by background tasks. Shuffle and repeat modes are stored in shared preferences and pushed
 * to both the local and the service playlist.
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
 * Shows one fixed or expandable audio playlist. AudioService plays it and AudioCacheService
 * downloads its tracks. The list shown and the service's list are separate objects, matched by
 * isSamePlaylist.
 */
public class Audio193251 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator
{
    // ===========================================================
    // Constants and Defines
    // ===========================================================

    private static boolean firstRun = true;

    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the key "none" each time.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    // ===========================================================
    // Fields
    // ===========================================================

    // Application flow state
    private boolean retainingInstance;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available;
     * onServiceConnected and refreshList clear it once they act on it, and onCreate resets it to
     * false.
     */
    private boolean pendingPlayFirst;

    // State
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startProgress and stopProgress only touch the action view while it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable and is carried across recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * A refresh spinner that was requested before the menu item existed; onCreateOptionsMenu
     * starts it later, and it is saved under "StartProgressWhenActionReady" so a rotation
     * mid-refresh keeps the spinner.
     */
    private boolean isRefreshing;
    /**
     * Last text put in the title view, kept even when the view is missing so it can be saved and
     * restored; several checks compare it with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * ARGB default with alpha 0xdf (223 of 255) over white; applyThemeColor replaces it with the
     * toolbar theme's text color or the color passed in.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Used to restore and record the first fully visible row, through restoreListScroll and
     * saveListState.
     */
    protected LinearLayoutManager layoutManager;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it each time the dialog
     * is shown and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog; reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text of the info dialog; onPrepareDialog hides any section whose value
     * is null or empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved as a parcelable under "GettingTrackInfo" so
     * that after recreation the progress dialog, and with it the fetch, can resume for the same
     * item.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri of the last stream whose status page came back bad or absent; volatile so a write from
     * the stream task callback is seen by the UI thread, and isNewBad7Html compares against it.
     */
    volatile String lastBad7Html;
    /**
     * Running info task, cancelled from the progress dialog's cancel listener and from onDestroy,
     * and set to null whenever a result or failure is handled.
     */
    TrackInfoTask trackInfoTask;

    // Media Player
    int trackIndex = -1;
    /**
     * Obtained from the binder in onServiceConnected and nulled in onDestroy; every use is guarded
     * because it is null before binding completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected, serviceBindRequested as soon as bindService is called;
     * onStart checks both so a second bind is not issued while the first is pending.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Refreshed from podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created in onCreate, before onStart uses it to register the receivers; broadcasts through it
     * stay within the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Current track and playlist
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask playlistToLoad;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track to start automatically, -1 for none; it comes from the launching intent or saved state
     * and is reset to -1 after one attempt, whether or not the service actually started it.
     */
    private int autoPlayTrack = -1;

    // Cache manager
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the cache service connects; code paths that need it fall back to start-service
     * intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    // Playlist adapter
    protected RecyclerView recyclerView;

    // Music controls background
    private int backgroundColor;

    // Pending sound permission request
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode it remembers which sound request (1 ringtone, 2
     * notification, 3 alarm) and which track index survive the trip through the settings screen or
     * permission prompt; both are -1 when nothing is pending.
     */
    private int pendingTrackId = -1;

    // Capabilities
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both the menu entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected, so with them false the matching commands do nothing even if received.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share action is forced into the action bar with its icon; when false it is
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;

    // User feedback
    private Toast toast = null;

    // Cached controls for the now playing bar
    private SeekBar seekBar;
    /**
     * View caches are looked up lazily by the setters below; onStop nulls some of them so the next
     * update finds the current views again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Only one of these two buttons is visible at a time, chosen by updatePlayPauseVisibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Current time blinker
    private boolean blinkVisible = false;

    // Handler for UI callbacks
    private final Handler handler = new Handler();

    // Screen rotation tracker
    private int lastRotation = -1;

    /**
     * Runs once the playback service binds: it publishes the service, syncs the bar, then
     * reconciles playlists and any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, whose get() may give null, which
            // is why audioService is checked before every use below.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist reconciliation, so a service already
            // playing our playlist shows its position at once.
            updateControls();
            // A paused service on our own playlist starts the blinking time display, matching what
            // the Paused broadcast would do.
            if ((audioService != null) && isPlaylistPlaying() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply takes our playlist, with auto-resume turned
                // off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Reset of startPosition and auto-resume makes the next play begin from the
                    // start of the chosen track rather than resuming.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's object means both sides share one current index,
                    // order and player state from now on, and the adapter is repointed so rows
                    // reflect that shared object.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    // Here && binds tighter than ||, so playback starts when the service is
                    // stopped, or paused on a different playlist; for example paused on ours it is
                    // left alone so the user's paused position is kept.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when nothing was played, so a later reconnect does not replay
                    // the same track.
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                }
                else if (pendingPlayFirst) {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }
            // Icons are updated last because getShuffleMode and getRepeatMode may fall back to the
            // playlist or service just set above.
            updateIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, and onStop uses
            // serviceBindRequested to decide on unbinding.
            serviceBound = false;
        }
    };

    /**
     * Binds the download cache service; on connect it selects the shared cache file before passing
     * the activity-specific file name to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193251_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Any pending load request is dropped when the cache service goes away.
            playlistToLoad = null;
        }
    };

    // Toggles the current time display while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips blinkVisible, so with a running timer the time alternates between
            // visible and invisible; nothing happens while the view is not yet looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress tick: it redraws the seek bar and time, then posts itself again
     * 1000 ms later only while the service reports playing, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the seek bar gets -1, which a SeekBar
                // clamps to its minimum, and the time reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posting on the seek bar ties the next tick to that view's message queue.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // ===========================================================
    // Application flow
    // ===========================================================

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Menu entries use the group id as the command and the track index as the item id;
        // onContextItemSelected decodes both, so the group numbers here must match its cases.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Without an item only a generic title is set and no track info entry is offered; the
        // remaining entries still depend only on the capability flags.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also requires a phone radio, as reported by hasTelephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Activity classes come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row without an adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsCategory();
        getString(R.string.Audio193251_activity_title);
        // Every play path in this class records the same "Audio" / "Play" event with this
        // activity's name as label.
        Analytics.trackEvent("Audio", "Play", "Audio193251");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193251_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The banner goes into contentAdLayout, the same container onCreate loads into.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses for the system
        // write-settings screen; resultCode is not consulted because canWriteSettings asks the
        // system directly whether access was granted.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                // A granted return resumes the sound request stored before leaving, e.g. code 1
                // with track 5 proceeds to the storage permission check for track 5.
                if ((pendingRequestCode != -1) && (pendingTrackId != -1)) {
                    requestSoundPermission(pendingRequestCode, pendingTrackId);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
            break;
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the now-playing bar buttons; play, pause and stop need a bound
        // service, while prev and next also work on the local list alone.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands our playlist to the service first, so the TRACK_INDEX is interpreted
            // against it; with no playlist the index sent is 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            startService(intent);
            getAnalyticsCategory();
            getString(R.string.Audio193251_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193251");
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            // Pause and stop act on whatever the service is playing, even another playlist.
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // If our playlist is in the service, the service moves to the previous track and
            // broadcasts the change; otherwise only the local cursor moves and rows are redrawn,
            // without starting playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL is the advance reason passed when the user presses next without playback,
                // as opposed to an automatic advance.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Two-state toggle: sequential becomes shuffle and anything else becomes sequential,
            // each with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
            // mode.
            Playlist.RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index given in onCreateItemContextMenu; -1 marks an item
        // not created there and goes to the base class.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case 6: /* Track Info */
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    // The item is stored first because onPrepareDialog for dialog 3 reads it to
                    // start the fetch.
                    pendingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            break;
        case 1: /* Ringtone */
            if (ringtoneAllowed) {
                // On systems that need write-settings access the user is sent to the settings
                // screen first; its return lands in onActivityResult with code 50, which continues
                // the same request.
                if (canWriteSettings()) {
                    requestSoundPermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2: /* Notification */
            if (notificationSoundAllowed) {
                if (canWriteSettings()) {
                    requestSoundPermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3: /* Alarm */
            if (alarmSoundAllowed) {
                if (canWriteSettings()) {
                    requestSoundPermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        case 4: /* Share */
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        // An item with neither title nor uri yields an empty string, so the
                        // listening_to text with the TrackLabels label of trackIndex is used
                        // instead.
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Download-and-play builds a PendingIntent for the play action with everything the
        // playback service needs to find the playlist and track, and passes it to the cache
        // service to fire after downloading.
        case 11: /* Download and play */
            if (playlist == null) {
                break;
            }
            AudioItem audioItem = playlist.getItem(index);
            // Live streams and items not marked downloadable cannot be cached, so nothing is
            // queued for them.
            if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                break;
            }
            // A fresh request code per PendingIntent matters because Android treats intents
            // differing only in extras as equal, so reusing a code would return an earlier
            // PendingIntent with old extras.
            final int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            // The manager prefix and the nested load PendingIntent let the play request reload
            // this playlist from "Audio193251_playlist.json" if the service no longer holds it.
            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio193251_PlaylistManager.getPreferencePrefix());
            if ((title != null) && !title.isEmpty()) {
                playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
            }
            Intent loadPlaylistIntent = Audio193251_PlaylistManager.buildLoadIntent(this, "Audio193251_playlist.json");
            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                    RequestCodes.next(), loadPlaylistIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoPlayIntent != null) {
                // With a bound cache service the download is requested directly; otherwise the
                // same request goes out as a DOWNLOAD intent with the uri, autoplay flag and
                // PendingIntent as extras.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                } else {
                    Intent audioIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    audioIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                    audioIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                    audioIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(audioIntent);
                }
                getAnalyticsCategory();
                getString(R.string.Audio193251_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193251");
            } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            break;
        case 12: /* Download */
            if (playlist == null) {
                break;
            }
            audioItem = playlist.getItem(index);
            if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                break;
            }
            // Plain download follows the same bound-or-intent split, with AUTOPLAY false and no
            // PendingIntent.
            if (audioCacheService == null) {
                Intent audioIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                audioIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                audioIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                startService(audioIntent);
            } else {
                audioCacheService.startDownload(audioItem.uri);
            }
            break;
        case 13: /* Cancel Download */
            // Cancelling needs the bound cache service; without it the command is dropped.
            if ((playlist == null) || (audioCacheService == null)) {
                break;
            }
            audioItem = playlist.getItem(index);
            if (audioItem == null) {
                break;
            }
            audioCacheService.cancelDownload(audioItem.uri);
            break;
        case 14: /* Play */
        case 15: /* Play */
            playTrack(index);
            getAnalyticsCategory();
            getString(R.string.Audio193251_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193251");
            break;
        // Pause and stop from a row act only on the row that is the current track of our playlist
        // inside the service, so a row menu cannot pause an unrelated track.
        case 16: /* Pause */
            if ((audioService == null) || (playlist == null)) {
                break;
            }
            if (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
                    !playlist.isCurrentIndex(index)) {
                break;
            }
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            break;
        case 17: /* Stop */
            if ((audioService == null) || (playlist == null)) {
                break;
            }
            if (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
                    !playlist.isCurrentIndex(index)) {
                break;
            }
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            break;
        // Restart of the current track seeks the service to 0 and clears its saved progress; for
        // another row only the saved progress in the cache is cleared. Rows are redrawn when
        // either happened.
        case 18: /* Restart */
            if ((audioService == null) || (playlist == null)) {
                break;
            }
            boolean needsRefresh = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                }
                needsRefresh = true;
            } else if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                needsRefresh = true;
            }
            if (needsRefresh) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19: /* Delete Download */
            if (playlist == null) {
                break;
            }
            audioItem = playlist.getItem(index);
            if (audioItem == null) {
                break;
            }
            if (audioCacheService == null) {
                Intent audioIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                audioIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                startService(audioIntent);
            } else {
                audioCacheService.deleteItem(audioItem.uri);
            }
            break;
        // Unknown groups go to the base class; every handled group returns true, even when its
        // checks stopped it early.
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Title
        setActivityTitle(R.string.Audio193251_activity_title);

        // Music controls
        ViewStub musicControlsPlaceholder = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; with NO_ID the inflated view keeps
        // the id from its own layout.
        if (musicControlsPlaceholder != null) {
            musicControlsPlaceholder.setLayoutResource(R.layout.music_controls);
            musicControlsPlaceholder.setInflatedId(View.NO_ID);
            if (musicControlsPlaceholder.inflate() == null) {
                musicControlsPlaceholder.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseVisibility toggles them
        // often; the other buttons only need their click listener.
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
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize main list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's own size, so RecyclerView can skip relayout of the whole
        // list on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved state
        boolean hasTrackInfo;
        // Saved track info and refresh flags are restored before the playlist is built, since the
        // build step reads showingTrackInfo and hasTrackInfo.
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as having track info, which below makes the JSON load accept
            // no cached age.
            if (pendingTrackInfoItem != null) {
                hasTrackInfo = true;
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
                setTrackTitleText(statusText);
            }
            isRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }

        // Track to start playing right away
        Intent intent = getIntent();
        if (intent != null) {
            // Saved state wins over the intent: e.g. an intent with AutoPlayTrack 2 plays once,
            // the value becomes -1 and is saved as -1, so a rotation does not start track 2 again.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlayFirst = false;

        // Build the current playlist
        if (!Audio193251_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio193251_track_types,
                    R.array.Audio193251_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFromJson(!showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A fixed list is built from four parallel resource arrays, and its id is the
                // activity's class name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193251/playlist_24";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio193251_track_files,
                        R.array.Audio193251_track_titles,
                        R.array.Audio193251_track_descriptions,
                        R.array.Audio193251_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // If the manager is already busy, a fresh start computes expandability itself while a
            // recreation keeps the restored flags; the result arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio193251_track_types,
                        R.array.Audio193251_track_files);
            }
            // Only an expansion shows the spinner; a load or save in progress does not.
            if (Audio193251_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Set volume control so we can change the volume using hardware
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad layout
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save screen rotation so we can detect changes
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is recorded in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched; both are
     * managed dialogs, so onPrepareDialog runs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2: /* Track Info Dialog */
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).
                create();
            break;
        case 3: /* Track Info Progress Dialog */
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the task, forgets the item and removes the dialog so a
                    // later showDialog(3) builds a new one; with no task running the dialog is
                    // just dismissed.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // The refresh item stays only for expandable playlists; a refresh requested before the
        // menu existed starts its spinner here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (isRefreshing) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu to finish building.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the service reference dropped, so late callbacks and
        // ticks find nothing to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        // The blinker is stopped so it does not keep toggling after the activity is gone.
        if (blinker != null)
            blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This entry always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Repeat choices apply only with a playlist; shuffle choices below leave handled false, so
        // they also reach super.onOptionsItemSelected.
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
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList can scroll back when
            // the expanded list arrives.
            saveListState();
            expandPlaylist();
            getAnalyticsCategory();
            getString(R.string.Audio193251_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio193251");
            Analytics.logDetail("Audio", "Refresh", null);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.share:
            String nowPlaying = "";
            // Share prefers the service's now-playing text, e.g. "Song" with a shareable uri gives
            // listening_to("Song") followed by a space and the uri; the no_track placeholder is
            // not shared as a title.
            if ((audioService != null) && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and player state are written on every pause, so they survive the
        // activity being killed.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Each of the five sections is a heading, a divider line and a text; all three are shown
        // only when the value is non-empty and hidden with GONE otherwise.
        case 2: /* Track Info Dialog */
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title falls back to the track_has_no_title string rather
                    // than hiding the title.
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after layout; ScrollView clamps scrollTo
                        // to the content height, which is still zero before the text is laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
            break;

        case 3: /* Track Info Progress Dialog */
            // For dialog 3 the fetch starts here, so every showing of the progress dialog begins a
            // new request for pendingTrackInfoItem.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream is queried only if its uri differs from lastBad7Html; a stream
                    // whose status page already failed goes straight to empty metadata.
                    if (isNewBad7Html(item.uri)) {
                        pendingTrackInfoItem = item;
                        MediaCallbacks.Listener callback = new MediaCallbacks.Listener() {
                            @Override
                            public void onMetadata(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String streamUrl, int code) {
                                // A stream without a usable status page is not asked again.
                                if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
                                    lastBad7Html = streamUrl;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // Runs on the UI thread. The file's tags fill artist, album and year;
                            // without tags they stay empty.
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = (metadata != null ? metadata.artist : "");
                            trackInfoAlbum = (metadata != null ? metadata.album : "");
                            trackInfoYear = (metadata != null ? metadata.year : "");
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    // Assets are read through an AssetFileDescriptor, while other items are read
                    // from their uri path.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist's folder when it has
                            // one.
                            String path = (playlist != null ? playlist.folder : null);
                            if ((path != null) && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which leads to the catch below.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        }
                        catch (IOException e) {
                            // On failure the task state is cleared and empty metadata is shown
                            // through the handler, so the progress dialog is still replaced by the
                            // info dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no item the progress dialog is removed and a toast shown, posted to the
                // handler rather than done while the dialog is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio193251.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }

    /**
     * Checks the submenu radio item that matches the current shuffle and repeat modes; any repeat
     * mode not matched falls back to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones requestSoundPermission passes to requestPermissions; only a first
     * result of granted applies the sound to pendingTrackId.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1: /* ringtone */
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundFromTrack(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2: /* notification sound */
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundFromTrack(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3: /* alarm sound */
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundFromTrack(pendingTrackId, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is cleared for every code, including codes handed to super, and also when
        // permission was denied.
        pendingRequestCode = -1;
        pendingTrackId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded on restart: status EXPANDED expands again, SAVED
        // reloads the JSON with a one-day maximum age, and other statuses leave the list as it is.
        if (playlistExpandable) {

            AdManager.refresh();

            // Reload or expand the playlist depending on its saved status
            PlaylistStatus playlistStatus = Audio193251_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromJson(DateUtils.DAY_IN_MILLIS);
            }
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
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate; the info dialog scroll is measured live
     * only while that dialog is showing, otherwise the last stored value is written by no call.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", isRefreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on each start so a preference change takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the media service so we can interface with it
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a new receiver for incoming messages from the service
        if (audioServiceReceiver == null) {
            // The playback receiver listens for state, now-playing text, position, track change
            // and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create a new receiver for incoming messages from the ringtone service
        if (setRingtoneReceiver == null) {
            // Results of setting a ringtone, notification or alarm sound arrive here from
            // SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Create a new receiver for incoming messages from the playlist manager
        if (playlistManagerReceiver == null) {
            // Manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update display
        updateControls();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart acquired.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist
        if (playlistExpandable && !Audio193251_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToJson();
        }

        // Stop syncing cache state
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind our service
        boolean bindsMade = serviceBindRequested;
        // A bind that was requested but not yet connected is undone too, using the request flag
        // read before it is reset.
        if (serviceBound || bindsMade) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache binding uses the same request flag because onStart binds both services
        // together.
        if (cacheServiceBound || bindsMade) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Remove receiver for incoming messages from the service
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove receiver for incoming messages from the ringtone service
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Remove playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove references to now playing views
        trackTitleView = null;
        // Dropping the cached views makes updateControls and resetProgress look them up again
        // after restart.
        seekBar = null;

        // Show we are no longer refreshing the playlist
        stopProgress();

    }

    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        // A background of -1 keeps the current music controls background; the text color always
        // goes through applyThemeColor.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Overridden with an empty body and no super call.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // ===========================================================
    // Playlist manager
    // ===========================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies playlists produced by the manager service, which hands them over through its
         * static shared playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // The service should take the new list when it holds no playlist or holds ours;
                // e.g. a service playing another playlist keeps it untouched.
                boolean playlistPlaying = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playlistPlaying = true;
                    }
                }
                // Modes are read before the list is replaced, so stored preferences override
                // whatever the loaded JSON carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist audioPlaylist = Audio193251_PlaylistManager.getSharedPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // showPlaylistUpdate first aligns the service, then the adapter, icons and
                    // JSON copy are updated from the same object.
                    showPlaylistUpdate(playlist);
                    refreshList();
                    updateIcons();
                    savePlaylistToJson();
                    if (playlistPlaying) {
                        // audioService is non-null here because playlistPlaying can only be true
                        // when it was set.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if ((audioService != null) && isPlaylistPlaying() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved list, so the list is expanded from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same handover as a load, except the list is not saved again here, since the
                // expand request asked the manager to save after expanding, and the spinner is
                // stopped.
                boolean playlistPlaying = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playlistPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist audioPlaylist = Audio193251_PlaylistManager.getSharedPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    showPlaylistUpdate(playlist);
                    refreshList();
                    updateIcons();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopProgress();
            }
            else if ("com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if ("com.solsarix.bible.luther.Audio193251.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status name maps to a PlaylistStatus via valueOf, which throws on an unknown
                // name; only ERROR_EXPANDING has an effect, stopping the spinner.
                String error = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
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

    // ===========================================================
    // Media Player
    // ===========================================================

    private void updateIcons() {
        // Both icons are drawn from the effective modes, which come from preferences first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Full redraw of the bar from the service: with our playlist loaded it sets maximum, position,
     * times and title and starts the progress tick; otherwise everything is reset and disabled.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or the status is
                    // empty or the placeholder, so an error message shown by the ERROR broadcast
                    // is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Playback restarts the one-second tick; a paused track shows a fixed
                    // position.
                    if (audioService.isPlaying()) { // schedule next update
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every call; only user drags seek, and only while
                // our playlist is in the service, though the shown time follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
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
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // With no service or another playlist playing, the bar shows zeros and the
                // no_track text, blinking stops and rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again if onStop cleared the cached reference.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The time view is made visible after stopping, since the blinker may have left it hidden.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Shows the refresh progress now, or once the menu item is available
    private void startProgress() {
        // The refresh item's action view serves as the spinner; without the item, isRefreshing
        // defers it until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            isRefreshing = false;
        } else {
            isRefreshing = true;
        }
    }

    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        isRefreshing = false;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // Shuffle keeps the current drawable and takes the primary color, sequential resets
            // the drawable and takes the secondary color.
            switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            // The local list is reshuffled each time shuffle is chosen.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local variable shadows the field; this.playlist below refers to the activity's
        // list.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service list is reshuffled only if its order differs from ours; when both are
            // the same object, as after onServiceConnected adopts it, hasSameOrder is true and it
            // is shuffled once.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                (this.playlist != null ?
                    !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under "PLAYLIST_MODE", which loadShuffleMode reads back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
            // drawable, told apart by secondary versus primary color.
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local list, redraws the icon, stores the enum name
     * under "REPEAT_MODE" and shows the toast text if given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * cancelCancelListener handles dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener cancelListener,
            DialogInterface.OnCancelListener cancelCancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, cancelListener).
                setNegativeButton(android.R.string.cancel, cancelListener).
                setOnCancelListener(cancelCancelListener).
                create().
                show();
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only when the service reports playing and the playlist in it is ours; any
        // other case shows play.
        boolean shouldShowPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cache service maps a stored file name to its path; null or empty names count as absent.
     */
    private boolean cacheFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getItemPath(path)).exists();
    }

    private boolean isNewBad7Html(String badHtml) {
        // True for any non-null uri other than the last failing one; e.g. after a failure on uri
        // A, A gives false and B gives true.
        return ((badHtml != null) && !badHtml.equals(lastBad7Html));
    }

    /**
     * Ensures storage write permission before applying a sound; if already granted the sound is
     * set at once and the pending request cleared, otherwise the result comes back in
     * onRequestPermissionsResult with the same code.
     */
    private void requestSoundPermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackId = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog comes first and only OK
            // issues the request, using pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio193251.this,
                                    new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                    }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackId = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            }
        } else {
            switch (requestCode) {
            case 1:
                setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackId = -1;
        }
    }

    /**
     * Opens the system screen that grants write-settings access to this package, with request code
     * 50 so onActivityResult can resume the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackId = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackId = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        });
    }

    /**
     * Views are looked up once and reused; a missing view simply ignores the text.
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
     * statusText is recorded even without a view, so it is still saved and compared by other code.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // A color of -1 means the toolbar theme's primary color is used
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                color = primaryColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
        }
        // Buttons, title and times take the primary color; the shuffle and repeat indicators take
        // the secondary one.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Validates storage, playlist and index, rejects live streams and ringtones on devices without
     * a phone radio, then hands the item, folder and sound type to SetRingtoneService.
     */
    private void setSoundFromTrack(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The adapter is created once and afterwards only repointed. Automatic playback interrupts the
     * service only while it is stopped, or paused on another playlist.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // Build the playlist adapter
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, click listener and context menu creator for the
            // adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193251));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolling is restored after the adapter is set, so the saved row exists to scroll to.
        restoreListScroll();

        // Play the first or selected track if needed
        if ((playlist != null) && (audioService != null)) {
            // Without a bound service both pending flags survive, and onServiceConnected acts on
            // them instead.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so pendingPlayFirst is left as it is.
                return;
            }
            pendingPlayFirst = false;
        }
    }

    // Hands the new playlist to the service, keeping the current track selected
    private void showPlaylistUpdate(Playlist newPlaylist) {
        // Callers assign the field before calling, so playlist and newPlaylist are the same object
        // here; the list goes to the service unless the service holds a different playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepare is called before isIdentical on every pass.
                Playlist.prepare();
                // When the service list is identical nothing is remapped; otherwise the current
                // track is carried over into the new list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int current = servicePlaylist.getCurrentIndex();
                    // The service index is kept only if it still points at the playing item; e.g.
                    // service index 4 playing X while the new list has X at 5 gives 5, found by
                    // item and then by uri.
                    if ((current == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new list takes the service's playback state, so rows show the right state
                // after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Task state is cleared immediately; the dialog swap is posted to the handler because
        // callers may be off the UI thread or inside dialog preparation.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    buildTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The label reports "Valid 7.html" unless this uri is the one recorded as
                    // failing in lastBad7Html.
                    Analytics.logDetail("Audio", "Show Track Info",
                            isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void buildTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastInfo;
        // Metadata is compared by reference with TrackMetadata2.empty(); for real metadata the
        // song is appended after a blank line, e.g. "Radio" and "Tune" give "Radio", an empty
        // line, then "Tune".
        if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
            String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Status text is five lines: online or offline, current and unique listeners, peak,
            // maximum and bitrate.
            shoutcastInfo = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    nl +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    nl +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    nl +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    nl +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Stream metadata has no tag fields, so artist, album and year are emptied and their
        // sections hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // A single Toast is reused, so rapid toggles replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void playTrack(int playIndex) {
        if (playlist != null) {
            // The local cursor moves even if playback cannot start below.
            playlist.setCurrentIndex(playIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and the service is
        // bound.
        if (((adapter != null ? adapter.getItem(playIndex) : null) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", playIndex);
            startService(intent);
            // Clearing the cached title view lets updateControls replace the title, since it
            // rewrites the title when no view is cached.
            trackTitleView = null;
            // If the connection dropped, the same intent is used to bind again and updateControls
            // waits for onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Asks the manager to load the JSON list if not older than cacheTimeMillis; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromJson(long cacheTimeMillis) {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193251.PlaylistManager.action.LOAD", null,
                this, Audio193251_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193251_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193251.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio193251_PlaylistManager.class);
        // The shared playlist is seeded with an empty list carrying name, modes and id; the
        // manager fills it from the resource arrays, saves it and replies with PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193251/playlist_24";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio193251_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193251_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193251_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193251_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193251_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193251_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    private void savePlaylistToJson() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193251.PlaylistManager.action.SAVE", null,
                this, Audio193251_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193251_playlist.json");
        // The shared playlist is set before the intent is sent, so the manager finds the list to
        // save.
        Audio193251_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPreferencesStore() {
        // A named store for the modes, separate from getPreferences used for the list scroll
        // position.
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // With a preference store present the stored value or OFF is returned, so the playlist and
        // service fallbacks apply only when no store is available.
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a mode name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListScroll() {

        // Scroll to saved location
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Missing saved position scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    private void saveListState() {

        // Remember the selected index
        if (layoutManager != null) {
            // The first fully visible row is stored, with NO_POSITION stored as 0; player state
            // and current track are stored too when a playlist exists.
            int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentListIndex == RecyclerView.NO_POSITION) {
                currentListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentListIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean isPlaylistPlaying() {
        // True whenever our playlist is the one in the service, whether it is playing, paused or
        // stopped.
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 write-settings access needs no runtime grant, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone radio; only PHONE_TYPE_NONE counts
        // as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * For example, title "T", artist "A" and year "Y" give "T (A, Y)". A remote uri is appended
     * after a space. Without a title only the uri is used. A non-empty result is wrapped in
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            boolean haveTitle = (trackName != null) && (trackName.length() > 0);
            if (haveTitle) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean haveArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean haveAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean haveYear = (trackYear != null) && (trackYear.length() > 0);
                // Missing parts are skipped with their commas; e.g. album "B" and year "Y" without
                // artist give "T (B, Y)".
                if (haveArtist || haveAlbum || haveYear) {
                    title = trackName + " (";
                    if (haveArtist) {
                        title += trackArtist;
                        if (haveAlbum) {
                            title += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            title += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        title += trackAlbum;
                        if (haveYear) {
                            title += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        title += trackYear;
                    }
                    title += ")";
                } else {
                    title = trackName;
                }
                if (audioItem.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // Untitled items use the raw uri, whether or not it counts as shareable.
                String trackUri = audioItem.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    title = audioItem.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    // ===========================================================
    // Receivers and async tasks
    // ===========================================================

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered for both result actions, but neither branch does anything with them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }

    }

    /**
     * Receives nothing useful; onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Reacts to playback broadcasts only while our playlist is in the service; other playlists'
     * events are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // While preparing, the pause button is shown and the position reset, ahead of the
                // Playing broadcast.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseVisibility(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseVisibility(false);
                    stopBlinking();
                    // Stopping clears a real title but keeps the no_track placeholder.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                case Playing:
                    // updateControls restarts the one-second progress tick for the new playback.
                    updateControls();
                    updatePlayPauseVisibility(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseVisibility(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so each row's state display follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {

                    // Blank the now playing text while stopped
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text replaces the title, and updateControls keeps it since it is
                    // not the placeholder.
                    setTrackTitleText(errorMessage);
                }
            }
        }

    }

    /**
     * Background reconciliation of cache records with files on disk and with the service's
     * playback; it returns a Boolean telling onPostExecute whether rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio193251 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is reconciled without a playlist and a bound cache service.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean syncEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is in the service, the comparison item is
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean isPlaying = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            // A record marked downloaded whose file is gone, or with caching
                            // turned off, loses that mark; a record in state DOWNLOADED without
                            // the mark gains it if the file exists, otherwise drops to NONE.
                            if (item.downloaded) {
                                if (!(cacheEnabled && activity.cacheFileExists(item.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // Queued downloads start only with auto-download enabled and for
                            // downloadable, non-stream items.
                            if (syncEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                // Start the queued download
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(audioItem.uri);
                                }
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                    (!samePlaylist || !isPlaying)) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (samePlaylist && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemState(url, activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the downloaded marks are reconciled; play
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            if (item.downloaded) {
                                if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(url, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task or one that changed nothing leaves the rows untouched.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
