/*
 * Runs one audio playlist screen: it builds or loads a fixed list of tracks, shows it in a
 * RecyclerView, and drives a bound playback service and a bound cache service. Commands reach the
 * services through start intents and setPlaylist. State comes back as local broadcasts, which the
 * inner receivers turn into seek bar, title, button and list updates. Playlists from the playlist
 * manager service arrive through its static loaded-playlist slot, not inside the broadcast.
 * onStart binds the services and registers the receivers and onStop undoes both, so broadcasts are
 * handled only between those calls.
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
 * Also acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback, which is why refreshPlaylistView passes this activity to the adapter
 * three times.
 */
public class Audio193332 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Static, so one gate instance is shared by every instance of this activity; shouldShowAds
     * asks it whether ads are enabled.
     */
    private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();
    /**
     * Both are assigned in onCreate. refreshControls, playTrack, onClick and the receivers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It stays null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast delivers one. onServiceConnected may swap it for the service's
     * own instance when both describe the same playlist, and from then on any index or order
     * change made through either reference is seen by both.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether to overwrite or blank the title. It is saved in onSaveInstanceState and
     * reapplied in onCreate.
     */
    private String statusText;
    /**
     * The view fields from here to pauseButton are looked up lazily with findViewById. onStop
     * clears seekBar and trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel to build fallback share text when no item description is
     * available; it starts at -1.
     */
    int currentIndex;
    /**
     * Together with pendingTrackIndex, remembers a set-as-sound request while permission dialogs
     * or the system settings screen are open. -1 in either field means no request. The decline,
     * cancel and result paths reset both to -1.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * Background color applied to the music_controls layout by applyColors. A -1 argument there
     * leaves it unchanged.
     */
    private int accentColor;
    private Toast toast;
    /**
     * Tint for the active controls and time texts, set by applyThemeColor.
     */
    private int accentTint;
    /**
     * Tint derived from accentTint in applyThemeColor; it colors both indicators when colors are
     * applied and marks the inactive shuffle and repeat states.
     */
    private int shuffleRepeatTint;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. bindRequested marks a
     * bind call already issued, so onStart does not bind again while that connection is still
     * pending.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. After onStop or a
     * disconnect it can still hold the last service reference; serviceBound tells whether the
     * binding is current.
     */
    private AudioService audioService;
    /**
     * Same pairing for the cache service: cacheBound follows cacheConnection. When
     * audioCacheService is non-null, downloads, deletions and progress resets call it directly;
     * otherwise start intents are used.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each of these flags gates one context menu entry and the matching branch in
     * onContextItemSelected; all three start false in the constructor.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * shareMenuEnabled gates the per-track share entry. shareActionEnabled decides whether the
     * share item stays in the options menu as an always-shown icon.
     */
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Repeatedly runs the blink runnable set up in the constructor. It is started when playback of
     * this playlist is paused, and stopped by stopTimeBlink and onDestroy.
     */
    private BlinkTimer blinker;
    /**
     * Visibility phase of the current-time view during blinking; it flips on every tick.
     */
    private boolean timeBlinkOn;
    /**
     * Polls the service position once a second while playing; the runnable is built in the
     * constructor.
     */
    private Runnable progressUpdater;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     * showTrackInfo and the track info error paths use it to touch dialogs and toasts.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index to start automatically. It comes from the AutoPlayTrack extra on first launch or
     * from saved state after recreation; -1 means none.
     */
    private int pendingAutoPlayTrack;
    /**
     * Requests that track 0 start once both a playlist and a service exist; onCreate sets it to
     * false.
     */
    private boolean expandPending;
    /**
     * Set when a non-configuration instance is being retained, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Obtained in onCreate. Every receiver in this class is registered with it, so they see only
     * this app's local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh menu item, kept only while needRefreshAction holds. Its action view is expanded
     * while the playlist manager is expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when expandRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * expands the action once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for playlists the manager
     * can expand.
     */
    private boolean needRefreshAction;
    /**
     * Track info dialog state. showTrackInfo or the file metadata callback fills these fields and
     * onPrepareDialog reads them. They are saved and restored so a recreated dialog shows the same
     * content.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * URL of the last stream whose status page could not be read. isNewBadHtml compares against it
     * so that stream is not queried again. It is volatile, so a write is visible to any thread
     * that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched. It is non-null while progress dialog 3 is up, and it
     * is saved as a parcelable and restored in onCreate.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata fetch. It is cancelled when progress dialog 3 is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Whether the track list comes from the playlist manager instead of being built in place. It
     * decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private static boolean preferenceFlag = true;
    /**
     * Cancelled and dropped in onStop, so it does not update the list after the activity stops.
     */
    private Audio193332.CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingLoad;
    /**
     * Binding for the playback service. On connect it adopts the service, reconciles the two
     * playlists and starts any pending auto-play track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the checks below allow for a null
            // result.
            Audio193332.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio193332.this.serviceBound = true;
            // Controls are refreshed first, so the seek bar, times and title reflect what the
            // service is already doing before the playlists are reconciled.
            Audio193332.this.refreshControls();
            // Receivers are unregistered while the activity is stopped, so a pause that happened
            // meanwhile produced no broadcast here. Blinking is therefore restarted directly when
            // this playlist is paused.
            if (Audio193332.this.audioService != null && Audio193332.this.isPlayingThisPlaylist() && Audio193332.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio193332.this.blinker != null) {
                    Audio193332.this.blinker.start();
                }
            }

            // If the service already holds the same non-empty playlist, the activity adopts the
            // service's instance and rebinds the adapter to it. If the service holds nothing, it
            // receives this one. If it holds a different non-empty playlist, both are left alone.
            if (Audio193332.this.playlist != null && Audio193332.this.audioService != null) {
                Playlist servicePlaylist = Audio193332.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio193332.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio193332.this.playlist = servicePlaylist;
                        // startPosition is zeroed and auto-resume turned off here, as in the other
                        // places in this class that hand a playlist to the service.
                        Audio193332.this.audioService.startPosition = 0;
                        Audio193332.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio193332.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio193332.this.audioService.setPlaylist(Audio193332.this.playlist);
                    Audio193332.this.audioService.startPosition = 0;
                    Audio193332.this.audioService.setAutoResume(false);
                }

                // A track requested through the "AutoPlayTrack" intent extra plays once the
                // service is available, unless that would interrupt playback. The field is reset
                // to -1 so a later reconnect does not start it again. expandPending falls back to
                // track 0. refreshPlaylistView consumes the same request, whichever first has both
                // a playlist and a service.
                if (Audio193332.this.pendingAutoPlayTrack >= 0) {
                    // && binds tighter than ||, so the track plays when the service is stopped, or
                    // when it is paused on a different playlist. Example: if the service is paused
                    // on this same playlist, nothing starts, yet the request is still cleared
                    // below.
                    if (Audio193332.this.audioService.isStopped() || Audio193332.this.audioService.isPaused() && !Audio193332.this.playlist.isSamePlaylist(Audio193332.this.audioService.getPlaylist())) {
                        Audio193332.this.playTrack(Audio193332.this.pendingAutoPlayTrack);
                    }
                    Audio193332.this.pendingAutoPlayTrack = -1;
                    Audio193332.this.expandPending = false;
                } else if (Audio193332.this.expandPending) {
                    Audio193332.this.playTrack(0);
                    Audio193332.this.expandPending = false;
                }
            }

            // Indicators are drawn from the modes in preferences, which can differ from the modes
            // stored in an adopted service playlist.
            Audio193332.this.updateShuffleIndicator(Audio193332.this.getShuffleMode());
            Audio193332.this.updateRepeatIndicator(Audio193332.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio193332.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection;

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts and
     * unregistered in onStop. It reads the action but changes no activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback service's local broadcasts. Every action is ignored unless the service
     * is playing this activity's playlist, so playback of another playlist does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio193332.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // The seek bar field is cleared in onStop, so it is looked up again before
                        // being reset.
                        if (Audio193332.this.seekBar == null) {
                            Audio193332.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio193332.this.seekBar != null) {
                            Audio193332.this.seekBar.setProgress(0);
                        }
                        Audio193332.this.setCurrentTime("0:00");
                        Audio193332.this.updatePlayPauseButtons(false);
                        Audio193332.this.stopTimeBlink();
                        // The title is blanked only when it shows something other than the
                        // no_track text, so that label survives a stop.
                        if (Audio193332.this.statusText != null && !Audio193332.this.statusText.equals(Audio193332.this.getString(R.string.no_track))) {
                            Audio193332.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the title takes the service's now-playing text and the
                        // pause button already shows. Position and time restart at zero.
                        if (Audio193332.this.audioService != null) {
                            Audio193332.this.setTrackTitle(Audio193332.this.audioService.getNowPlayingText());
                        }

                        Audio193332.this.updatePlayPauseButtons(true);
                        Audio193332.this.stopTimeBlink();
                        if (Audio193332.this.seekBar != null) {
                            Audio193332.this.seekBar.setProgress(0);
                        }

                        Audio193332.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshControls sets the seek bar maximum from the new duration and
                        // schedules progressUpdater, which then moves the position once a second.
                        Audio193332.this.refreshControls();
                        Audio193332.this.updatePlayPauseButtons(true);
                        Audio193332.this.stopTimeBlink();
                        break;
                    case Paused:
                        // The play button comes back and the current time starts blinking.
                        // Blinking stops on the next Stopped, Preparing or Playing state.
                        Audio193332.this.updatePlayPauseButtons(false);
                        if (Audio193332.this.blinker != null) {
                            Audio193332.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change, so their appearance follows the new
                // playback state.
                RecyclerView.Adapter adapter = Audio193332.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio193332.this.seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshControls takes from getDuration, so it can be applied directly.
                    int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    Audio193332.this.seekBar.setProgress(position);
                    Audio193332.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track label. A non-empty text is blanked
                // while the service is stopped and the title shows something other than no_track.
                // For example, if a stop left a track name showing, a late text update clears it
                // instead of showing new text.
                if (text != null && text.length() != 0) {
                    if (Audio193332.this.audioService != null && Audio193332.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio193332.this.statusText != null && !Audio193332.this.statusText.equals(Audio193332.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio193332.this.getString(R.string.no_track);
                }

                Audio193332.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is registered but leads to no change here. Only an ERROR broadcast
            // that carries a message replaces the title.
            if (!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action) && "com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio193332.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's local broadcasts. A loaded or expanded playlist is adopted,
     * a missing stored playlist triggers expansion, and an expansion error collapses the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Becomes false when there is no service, or when the service already holds a
            // different non-null playlist. A loaded playlist is then not pushed onto a service
            // that is playing something else.
            boolean attachToService = true;
            if ("com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio193332.this.audioService == null || Audio193332.this.audioService.getPlaylist() != null && !Audio193332.this.audioService.getPlaylist().isSamePlaylist(Audio193332.this.playlist)) {
                    attachToService = false;
                }

                // Modes are read before this.playlist is replaced. getRepeatMode and
                // getShuffleMode use the current playlist only when preferences are unavailable.
                // The loaded playlist then gets these modes instead of the ones it was stored
                // with.
                Playlist.RepeatMode repeatMode = Audio193332.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio193332.this.getShuffleMode();
                // The broadcast carries no playlist; the manager leaves it in a static slot that
                // is read here. A null slot leaves the current playlist and controls untouched.
                Playlist loaded = Audio193332_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Audio193332.this.playlist = loaded;
                    Audio193332.this.playlist.repeatMode = repeatMode;
                    Audio193332.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current index and player state
                    // into the new object before the list is redrawn. The new playlist's current
                    // index then matches the item the service is playing.
                    Audio193332.this.syncServicePlaylist(Audio193332.this.playlist);
                    Audio193332.this.refreshPlaylistView();
                    Audio193332.this.updateShuffleIndicator(Audio193332.this.getShuffleMode());
                    Audio193332.this.updateRepeatIndicator(Audio193332.this.getRepeatMode());
                    // The playlist is written back with the modes just applied; savePlaylist also
                    // puts it in the manager's static slot.
                    Audio193332.this.savePlaylist();
                    if (attachToService) {
                        Audio193332.this.audioService.setPlaylist(Audio193332.this.playlist);
                        Audio193332.this.audioService.startPosition = 0;
                    }

                    Audio193332.this.refreshControls();
                    if (Audio193332.this.audioService != null && Audio193332.this.isPlayingThisPlaylist() && Audio193332.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio193332.this.blinker != null) {
                            Audio193332.this.blinker.start();
                        }
                    }
                }
                return;
            }
            // When the manager reports no usable stored playlist, a new one is expanded from the
            // track resource arrays.
            if ("com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio193332.this.expandPlaylist();
                return;
            }
            // Same adoption as PLAYLIST_LOADED, but without saving here, since expandPlaylist
            // already asks the manager to save after expanding. The controls are not refreshed on
            // this path.
            if ("com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio193332.this.audioService == null || Audio193332.this.audioService.getPlaylist() != null && !Audio193332.this.audioService.getPlaylist().isSamePlaylist(Audio193332.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio193332.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio193332.this.getShuffleMode();
                Playlist loaded = Audio193332_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Audio193332.this.playlist = loaded;
                    Audio193332.this.playlist.repeatMode = repeatMode;
                    Audio193332.this.playlist.shuffleMode = shuffleMode;
                    Audio193332.this.syncServicePlaylist(Audio193332.this.playlist);
                    Audio193332.this.refreshPlaylistView();
                    Audio193332.this.updateShuffleIndicator(Audio193332.this.getShuffleMode());
                    Audio193332.this.updateRepeatIndicator(Audio193332.this.getRepeatMode());
                    if (attachToService) {
                        Audio193332.this.audioService.setPlaylist(Audio193332.this.playlist);
                        Audio193332.this.audioService.startPosition = 0;
                    }
                }

                // The spinner is collapsed even when no playlist was delivered.
                Audio193332.this.collapseRefreshAction();
                return;
            }
            // PLAYLIST_SAVED has no effect. For ERROR, the STATUS extra is parsed with
            // PlaylistStatus.valueOf, which throws on an unknown name. Only ERROR_EXPANDING acts,
            // by stopping the refresh spinner.
            if (!"com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio193332.this.collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on storage and with
     * the playback state, off the main thread. There is no constructor, so owner must be assigned
     * before execute. The result is a Boolean saying whether any record changed, and onPostExecute
     * redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio193332 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;
            // Nothing is touched unless both a playlist and a bound cache service exist; the
            // result is then false.
            if (ownerPlaylist != null && this.owner.audioCacheService != null) {
                // Both settings are read once per run, so every item is judged against the same
                // values.
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's current item, and playingThis being false keeps the
                    // live-state update below from running.
                    boolean playingThis = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    // The loop ends as soon as the task is cancelled and returns whatever changed
                    // flag had been reached.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                // The download flag and the file must agree. If an item is flagged
                                // as downloaded but the file is gone or caching is disabled, the
                                // flag is cleared. If it is not flagged but its state is
                                // DOWNLOADED, the flag is set when the file exists; otherwise the
                                // state falls back to NONE. Example: a DOWNLOADED record whose
                                // file was deleted becomes NONE, and changed turns true.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading, except
                                // live streams and items that are not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.owner.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // continue leaves the record as it is. This runs whether or not the
                            // cache had a record for the uri.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the download flag and file checks are
                    // made; playback states are left as they are.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this unboxing never meets null. A
            // cancelled task skips the redraw.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the -1 no-selection markers and the default flags, and builds the cache connection, the
     * blink runnable and the progress poller. Views do not exist yet, so all view work waits for
     * onCreate and later calls.
     */
    public Audio193332() {
        this.currentIndex = -1;
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Starting tints, kept until applyThemeColor at the end of onCreate replaces them.
        this.accentTint = -536870913;
        this.shuffleRepeatTint = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.timeBlinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.pendingAutoPlayTrack = -1;
        // Binding for the cache service. On connect it selects the shared cache file, then calls
        // mergeAndDelete with this activity's own cache file name, in that order.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio193332.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio193332.this.cacheBound = true;
                Audio193332.this.audioCacheService.selectCacheFile("audio_cache.dat");
                Audio193332.this.audioCacheService.mergeAndDelete("Audio193332_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio193332.this.cacheBound = false;
                // pendingLoad is cleared together with the flag; audioCacheService keeps its
                // reference.
                Audio193332.this.pendingLoad = null;
            }
        };
        // Makes the current time blink while playback is paused
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the view between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
                // the view's space, so the layout does not shift. Starting from timeBlinkOn false,
                // the first tick hides the time and the second shows it again.
                if (Audio193332.this.currentTimeView != null) {
                    TextView view = Audio193332.this.currentTimeView;
                    int visibility;
                    if (Audio193332.this.timeBlinkOn) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }
                    view.setVisibility(visibility);
                    Audio193332.this.timeBlinkOn = !Audio193332.this.timeBlinkOn;
                }
            }
        });
        // Reposts itself through the seek bar every 1000 ms while the service is playing. It stops
        // rescheduling once playback stops, and does nothing at all when the seek bar field is
        // null, as it is after onStop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio193332.this.audioService != null) {
                    if (Audio193332.this.seekBar != null) {
                        int position = Audio193332.this.audioService.getCurrentPosition();
                        // -1 means the service reports no position; the label then shows 0:00.
                        if (position != -1) {
                            Audio193332.this.seekBar.setProgress(position);
                            Audio193332.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio193332.this.seekBar.setProgress(position);
                            Audio193332.this.setCurrentTime("0:00");
                        }

                        if (Audio193332.this.audioService.isPlaying()) {
                            Audio193332.this.seekBar.postDelayed(Audio193332.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * If the menu item does not exist yet, the request is stored in startProgressWhenReady and
     * carried out by onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clearing startProgressWhenReady also cancels a request that was waiting for the menu to
     * exist.
     */
    private void collapseRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control area from the service. If the service is playing this playlist, it
     * enables the seek bar, loads duration, position and title once the player is prepared,
     * installs the seek listener and sets play or pause. Otherwise it disables the seek bar and
     * resets times, title, blinking and rows.
     */
    private void refreshControls() {
        // Looked up on every call, because onStop clears the stored reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled from the service only when no title view is known, no
                    // text was set, or the no_track label shows. An error message set earlier
                    // therefore stays visible.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    // For -1 from either call, the labels show 0:00.
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The poller is started only while playing; progressUpdater stops rescheduling
                    // itself when playback ends.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio193332.this.audioService != null) {
                            if (Audio193332.this.isPlayingThisPlaylist()) {
                                Audio193332.this.audioService.seekTo(progress);
                            }

                            Audio193332.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Not playing this playlist: the seek bar, times, title, buttons and blinking are
                // reset and the list rows are redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, 3 included, throws IllegalArgumentException. Request type 3 from the context
     * menu is turned into 4 before it gets here.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameRes = R.string.ringtone;
                    break;
                case 2:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameRes = R.string.alarm_sound;
        }

        return this.getString(nameRes);
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE (0). A missing
     * TelephonyManager also counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares against the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with a non-null
     * item, not a live stream, and phone service for ringtones. The first failing check shows its
     * toast and stops. On success the item, the playlist folder and the sound type are sent to
     * SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds still go ahead.
                    if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view lazily. If the layout has no such view, the call does nothing.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state still carries the text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Acts only once the time view has been found. The view is made VISIBLE because blinking may
     * have left it INVISIBLE.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes trackIndex current, then asks the service to play it. The item is read through the
     * adapter, so with no adapter or no service nothing is sent, though the playlist's current
     * index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // The play intent names the service's own class and play action and carries the track
            // index. startService keeps the service running independently of this binding.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Forces the title view to be looked up again on the next setTrackTitle.
            this.trackTitleView = null;
            // serviceBound can be false while audioService is still set, after a disconnect. The
            // bind then restores the connection; otherwise the controls refresh at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshControls();
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot, which is set before the SAVE intent
     * starts; only the file name goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193332.PlaylistManager.action.SAVE", null, this, Audio193332_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193332_playlist.json");
        Audio193332_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * maxAgeMillis goes with the LOAD request. onCreate passes one day, or 0 when track info is
     * shown or being restored; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193332.PlaylistManager.action.LOAD", null, this, Audio193332_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193332_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Builds share text: the title, then the details in parentheses, joined by commas in artist,
     * album, year order and skipping empty ones, then the uri when the item has a shareable URL.
     * Example: title T, artist A, no album, year 1999 gives T (A, 1999). Without a title the uri
     * alone is used. A non-empty result is wrapped in listening_to; an empty one is returned as
     * is.
     */
    private String describeItem(AudioItem item) {
        String text = "";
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
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts an expansion of the track resource arrays by the playlist manager. A skeleton
     * playlist with the name, the current modes and this class name as id is put in the manager's
     * static slot first. The intent carries only resource ids and the file name and asks for
     * saving afterwards, and the refresh spinner is shown.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193332.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio193332_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193332/playlist_57";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio193332_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193332_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193332_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193332_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193332_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193332_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.expandRefreshAction();
    }

    /**
     * Binds the playlist to the list. The adapter is created on the first call and handed the new
     * playlist on later calls, then the saved scroll position is restored. With both a playlist
     * and a service, a pending auto-play track, or track 0 when expandPending is set, starts under
     * the same stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio193332));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        // Without a service, the pending request is left for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.pendingAutoPlayTrack);
                }
                this.pendingAutoPlayTrack = -1;
            } else {
                if (!this.expandPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.expandPending = false;
        }
    }

    /**
     * A named preferences file, separate from the activity-private getPreferences store used for
     * the list position; it holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when the key is missing. valueOf throws if the stored name is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Preferences win. The playlist's mode, then the service's, then OFF are used only when
     * loadRepeatMode returns null, which happens only when getPrefs does.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Records the first completely visible row. findFirstCompletelyVisibleItemPosition returns -1
     * (RecyclerView.NO_POSITION) when no row is fully visible, and that is stored as 0. The
     * playlist's player state and current track are saved with it, using a synchronous commit.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True only when the service exists, this activity has a playlist, and the service's playlist
     * counts as the same one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True for a non-null URL that differs from the last URL whose status page failed.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty file name; the full path comes from the
     * service's getItemPath.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Pushes newPlaylist to the service while keeping the service's current track. If the service
     * holds a different playlist altogether, nothing is pushed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist is this.playlist itself, the index is not carried over.
                // If it is a different playlist altogether, the method returns and the service
                // keeps what it has.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept when it still points at the
                    // service's current item. Otherwise that item is searched in newPlaylist,
                    // first by item and then by uri. Example: the service playlist's index is -1
                    // but its current item sits at position 5 of newPlaylist, so the index becomes
                    // 5. An index that is not valid in newPlaylist is ignored.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service already had a playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached whether or not the service had a playlist, but not after the early return
            // above.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Stores the request, then checks the storage write permission. If it is already granted,
     * setAsSound runs at once and the request is cleared; otherwise the rationale dialog or the
     * system prompt is shown. requestType also serves as the permission request code, so
     * onRequestPermissionsResult switches on the same 1, 2 and 3.
     */
    private void requestStoragePermissionFor(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive (OK) button and -2 for the negative one,
                        // matching DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                        switch (which) {
                            case -2:
                                Audio193332.this.pendingRequestType = -1;
                                Audio193332.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio193332.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio193332.this.pendingRequestType);
                                break;
                            default:
                                Audio193332.this.pendingRequestType = -1;
                                Audio193332.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio193332.this.pendingRequestType = -1;
                        Audio193332.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                // Request type 3 is the alarm entry and maps to sound type 4.
                case 3:
                    this.setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues with
     * requestStoragePermissionFor once the grant is present. For example, a ringtone request for
     * track 2 stores 1 and 2 here and resumes with those values.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio193332.this.pendingRequestType = -1;
                        Audio193332.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        Audio193332.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio193332.this.pendingRequestType = -1;
                        Audio193332.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio193332.this.pendingRequestType = -1;
                Audio193332.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by which. Dismissing with back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queuing toasts.
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Pause shows only while this activity's playlist is playing. One is GONE and the other VISIBLE, so
     * exactly one of the two buttons takes the slot.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon with the inactive tint. SHUFFLE keeps the current icon
     * and uses the accent tint. Any other mode resets the icon with the inactive tint and returns.
     * A missing button makes the call do nothing.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.shuffleRepeatTint;
                    break;
                case SHUFFLE:
                    color = this.accentTint;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist. The service's copy is shuffled again only when its order differs from this
     * playlist's, or when this activity has no playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // Persisting the mode makes it the value getShuffleMode returns from now on.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            this.showToast(prompt);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.shuffleRepeatTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentTint;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and this playlist, redraws the indicator, persists the mode
     * for getRepeatMode, and shows prompt when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            this.showToast(prompt);
        }
    }

    /**
     * A color of -1 means use the text color of the toolbar theme; if that theme attribute does
     * not resolve, accentTint keeps its previous value. shuffleRepeatTint starts from accentTint
     * and becomes the theme's secondary color when the theme resolves. Each control found in the
     * layout is tinted and missing ones are skipped.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.accentTint = color;
            }
        } else {
            this.accentTint = color;
        }
        this.shuffleRepeatTint = this.accentTint;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.shuffleRepeatTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.accentTint);
        }
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentTint);
        }
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentTint);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentTint);
        }
    }

    /**
     * Called when stream metadata arrives. It drops the task references, then posts to the
     * main-thread handler to close the progress dialog, fill the track info fields and open dialog
     * 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio193332.this.removeDialog(3);
                    String shoutcastText;
                    // Null or the empty metadata object shows only the item title. Otherwise the
                    // song title follows the item title after two line separators, and the online
                    // status, listener counts and bitrate fill the stream section.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Audio193332.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        shoutcastText = new StringBuilder()
                                .append(Audio193332.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                                .append(Audio193332.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                                .append(Audio193332.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                                .append(Audio193332.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                                .append(Audio193332.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                                .toString();
                    } else {
                        Audio193332.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio193332.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied, so those sections of the dialog stay
                    // hidden for streams.
                    Audio193332.this.trackInfoArtist = "";
                    Audio193332.this.trackInfoAlbum = "";
                    Audio193332.this.trackInfoYear = "";
                    Audio193332.this.trackInfoDescription = item.description;
                    Audio193332.this.trackInfoScrollY = 0;
                    Audio193332.this.showingTrackInfo = true;
                    Audio193332.this.showDialog(2);
                    // The logged label depends on isNewBadHtml for the item's URL.
                    Analytics.logDetail("Audio", "Show Track Info", Audio193332.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A backgroundColor of -1 leaves the controls' background alone. tintColor is passed on to
     * applyThemeColor, where -1 means take the color from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int tintColor) {
        if (backgroundColor != -1) {
            this.accentColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.accentColor);
            }
        }

        this.applyThemeColor(tintColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio193332_activity_title);
    }

    /**
     * Ads follow the shared gate's answer, asked with this activity and the key none.
     */
    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Besides the base class ads, a banner is loaded into the contentAdLayout container.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Each entry carries the track position as item id and an action code as group id: 6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
     * An invalid position adds nothing, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions are ignored; otherwise the track plays and a Play event is tracked.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEvent();
        this.getString(R.string.Audio193332_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193332");
    }

    /**
     * Dispatches the control buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play always resends this playlist to the service and starts its current track,
                // or index 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getString(R.string.Audio193332_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193332");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next are delegated to it.
                // Otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step with a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Request codes mirror the request types of requestStoragePermissionFor, with 3 mapped to
     * alarm sound type 4. An empty result array or a denial does nothing. The pending request is
     * cleared after any code, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * 50 is the code used for the write-settings screen. If the grant is now present and a request
     * is pending, the flow moves on to the storage permission; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionFor(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track position and the group id the action; an item id of -1 goes to the
     * base class. Group 6 opens progress dialog 3, whose onPrepareDialog starts the metadata fetch
     * for gettingTrackItem.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.gettingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        boolean logPlay = false;
        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm each need the write-settings grant first, then
                // the storage permission, before setAsSound runs.
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionFor(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionFor(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionFor(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // The share text falls back to a listening_to line built from TrackLabels when
                // describeItem yields nothing.
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.describeItem(audioItem);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentIndex)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads the track and then plays it. A PendingIntent for the PLAY action,
            // carrying the track index, playlist id, manager prefix, title and a nested load
            // PendingIntent, is handed to the cache service. Each PendingIntent gets its own code
            // from RequestCodes.next, so the system keeps them distinct.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193332_PlaylistManager.getExtraPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio193332_PlaylistManager.createLoadIntent(this, "Audio193332_playlist.json");
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // The bound cache service is called directly; without it, a DOWNLOAD
                            // start intent with the autoplay extras is started instead.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing, through the bound service or a start intent.
            // Live streams and items that are not downloadable are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service; without it nothing
            // happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track and are tracked as a play.
            case 14:
            case 15:
                this.playTrack(itemId);
                logPlay = true;
                break;
            // Groups 16 and 17 pause or stop only when the chosen row is the current track of this
            // playlist on the service.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 starts a track over. The current track of this playlist seeks to 0 and its
            // stored progress is reset; any other track only has its stored progress reset, which
            // needs the cache service. The list is redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file through the bound service, or with a DELETE start
            // intent when the service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class and skip the Play tracking below.
            default:
                return super.onContextItemSelected(item);
        }

        if (logPlay) {
            getAnalyticsEvent();
            this.getString(R.string.Audio193332_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193332");
        }
        return true;
    }

    /**
     * Sets up views and listeners, restores saved state, then decides where the playlist comes
     * from. Service binding and receivers wait for onStart, so a playlist built here reaches the
     * service in onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio193332_activity_title);
        // The controls stub is inflated in place; NO_ID lets the inflated root keep its own id
        // instead of taking the stub's id.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // GONE is used when inflation gives no view.
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // A saved bundle means recreation: track info state, the title, the spinner flags and
        // expandability come back from it. A pending metadata fetch also counts as restoring track
        // info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The saved value wins over the intent extra. Once the request has been consumed and
            // -1 saved, a recreated activity does not start the track again.
            this.pendingAutoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        this.expandPending = false;
        // With the manager idle, an expandable playlist is loaded from its saved file, accepting
        // one day of age, or 0 when track info is showing or being restored. A plain playlist is
        // built here from the four resource arrays and shown at once.
        if (!Audio193332_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193332_track_types, R.array.Audio193332_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193332/playlist_57";
                builder = builder.addTracks(this, R.array.Audio193332_track_files, R.array.Audio193332_track_titles, R.array.Audio193332_track_descriptions, R.array.Audio193332_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcasts reach PlaylistManagerReceiver once onStart
            // registers it. On a fresh start expandability is computed here, and the spinner shows
            // if an expansion is running.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193332_track_types, R.array.Audio193332_track_files);
            }

            if (Audio193332_PlaylistManager.isExpanding(this)) {
                this.expandRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes the tints from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the indeterminate progress shown while
     * metadata loads. Cancelling 3 cancels the fetch and removes the dialog, so the next
     * showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both ways of closing clear showingTrackInfo, so saved state no longer
                        // reports the dialog as open.
                        Audio193332.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio193332.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio193332.this.trackInfoTask != null) {
                            Audio193332.this.trackInfoTask.cancel(true);
                            Audio193332.this.trackInfoTask = null;
                            Audio193332.this.gettingTrackItem = null;
                            Audio193332.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * showAsAction 2 is SHOW_AS_ACTION_ALWAYS. The refresh item is kept and stored only when
     * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.expandRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops blinking, cancels a running metadata fetch, and drops the item and service references
     * before the base class runs.
     */
    @Override
    public void onDestroy() {
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; anything else also reaches the base class. The shuffle
     * entries set handled to false even after applying the mode, so the base class receives them
     * as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so restoreListPosition can return to it when
                // the expanded playlist is shown.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getString(R.string.Audio193332_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193332");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            // Repeat entries act only when a playlist exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.share:
                // Share prefers the service's now-playing text, plus the current item's URL when
                // it is shareable. Without a prepared service it describes this playlist's current
                // item. If both give nothing, a TrackLabels fallback is used.
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentIndex)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause and clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section (title, artist, album, year, stream statistics, description) is
     * shown with its heading and divider only when its value is non-empty, and an empty title
     * shows track_has_no_title. For dialog 3, it starts the metadata fetch for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the text is laid out, restoring the
                        // offset saved in onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio193332.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Live streams query their status page unless that URL failed before, in which case
            // the dialog opens with empty metadata. Assets go through AssetInfoTask and every
            // other item through FileInfoTask, both with the same callback.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        MediaCallbacks.Listener streamListener = new MediaCallbacks.Listener() {
                            @Override
                            public void onMetadata(TrackMetadata2 metadata) {
                                Audio193332.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String streamUrl, int code) {
                                // A stream without a usable status page is not asked again.
                                if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
                                    Audio193332.this.lastBadHtml = streamUrl;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                this.gettingTrackItem = item;
                MetadataCallback fileListener = new MetadataCallback() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        // Runs on the UI thread. A file without tags leaves artist, album and
                        // year empty.
                        String title = metadata != null ? metadata.title : null;
                        Audio193332.this.removeDialog(3);
                        Audio193332.this.trackInfoTask = null;
                        Audio193332.this.gettingTrackItem = null;
                        Audio193332.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        Audio193332.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                        Audio193332.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                        Audio193332.this.trackInfoYear = metadata != null ? metadata.year : "";
                        Audio193332.this.trackInfoShoutcast = "";
                        Audio193332.this.trackInfoDescription = item.description;
                        Audio193332.this.trackInfoScrollY = 0;
                        Audio193332.this.showingTrackInfo = true;
                        Audio193332.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path: folder audio and
                        // uri track1.mp3 give audio/track1.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio193332.this.removeDialog(3);
                                    Toast.makeText(Audio193332.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileInfoTask = new FileInfoTask(fileListener);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item, the progress dialog is closed, the user is told so and the failure
            // is logged.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio193332.this.removeDialog(3);
                        Toast.makeText(Audio193332.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Each time the menu is shown, checks the radio items that match the current shuffle and
     * repeat modes; repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
     * When returning to an expandable playlist, the saved manager status decides: EXPANDED starts
     * a new expansion, SAVED reloads with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio193332_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that an instance is being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the auto-play request, the item being fetched, the failed stream URL, the track info
     * fields, the flags and the title. The dialog's scroll offset is written only while the dialog
     * is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", this.pendingAutoPlayTrack);
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services once, registers the three receivers if they are not
     * registered yet, then refreshes the controls from whatever service reference is present.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound only when there is neither a live binding nor a pending bind
        // request; onStop resets both flags.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Audio193332.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio193332.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio193332.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters every receiver and forgets the stored views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio193332_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // bindRequested is captured before it is reset, so the cache unbind below also runs when
        // only a bind request had been issued.
        boolean bindPending = this.bindRequested;
        if (this.serviceBound || bindPending) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound || bindPending) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        // Collapsing also clears any spinner request that was waiting for the menu.
        this.collapseRefreshAction();
    }
}
