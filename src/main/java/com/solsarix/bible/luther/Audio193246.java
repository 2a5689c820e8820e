/*
 * Shows an audio playlist in a RecyclerView under a control bar and drives a bound AudioService
 * and AudioCacheService with start-service intents. The playlist is built from resource arrays in
 * onCreate or, when expandable, loaded or expanded by Audio193246_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver, progressUpdater
 * and updatePlaybackUi keep the seek bar, time labels, title and play/pause buttons in step with
 * the service, but only while it plays this playlist. onStart binds both services and registers
 * the receivers, and onStop saves an expandable playlist, then unbinds and unregisters. Shuffle
 * and repeat modes live in shared preferences and are pushed to both playlists.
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

import com.solsarix.bible.luther.AudioService.PlaybackState;
import com.solsarix.bible.luther.CacheItem.CacheState;
import com.solsarix.bible.luther.Playlist.AdvanceReason;
import com.solsarix.bible.luther.Playlist.ExpandMode;
import com.solsarix.bible.luther.Playlist.RepeatMode;
import com.solsarix.bible.luther.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity registers itself as the click listener of every control bar button in onCreate, and
 * refreshList passes it to PlaylistAdapter three times: as context, as item-click listener and as
 * context-menu creator. Most state sits in instance fields that the receivers, service
 * connections, dialogs and menu handlers read and write in turn, so changing one handler often
 * means checking the others that touch the same field.
 */
public class Audio193246 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions sent after setAsSound starts
     * SetRingtoneService, and unregistered in onStop together with the other two receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Brings the cache service's item states in line with the playlist and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list view the task reads. doInBackground and
         * onPostExecute dereference it without a null check, so it has to be set before execute is
         * called.
         */
        Audio193246 owner;

        @Override
        protected final void onCancelled() {
            return;
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // Set whenever a cache entry is changed, so the list is redrawn only when something
            // visible may differ.
            boolean shouldRefresh = false;
            // Both the playlist and the cache service are needed; if either is missing nothing is
            // reconciled and the task reports false.
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                String itemUri;
                CacheItem itemCopy;
                CacheState state;
                // caching decides whether cached files count at all. autoDownload decides whether
                // queued downloads may start now.
                boolean caching = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                int size;
                boolean nowPlaying;
                AudioItem nowPlayingItem;
                AudioItem cacheItem;
                String path;
                boolean available;
                AudioCacheService audioCacheService;
                // The audio service decides which branch runs: play states can only be synced
                // while the player can be asked about them.
                if (this.owner.audioService != null) {
                    // nowPlaying is true only when the service holds this same playlist. Otherwise
                    // nowPlayingItem is the empty item, so sameTrack is false for every row and no
                    // row is marked as playing.
                    nowPlaying = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    nowPlayingItem = nowPlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    size = this.owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // onStop cancels the task with cancel(true), and this check ends the walk
                        // at the next item instead of finishing the whole playlist.
                        if (isCancelled()) {
                            break;
                        }
                        // A null item is skipped rather than ending the loop.
                        cacheItem = this.owner.playlist.getItem(i);
                        if (cacheItem != null) {
                            itemUri = cacheItem.uri;
                            // Decides below whether this row gets the live play state or, if it
                            // still says PLAYING or STREAMING, gets STOPPED.
                            boolean sameTrack = cacheItem.isSameAs(nowPlayingItem);
                            // Items the cache service has never seen are left alone; the task
                            // neither creates nor removes entries.
                            if (this.owner.audioCacheService.hasItem(itemUri)) {
                                itemCopy = this.owner.audioCacheService.getItem(itemUri);
                                // A downloaded item stays marked as downloaded only while caching is
                                // on and its file still exists on disk.
                                if (itemCopy.downloaded) {
                                    // Example: with caching on and the file present the flag
                                    // stays; with caching turned off the flag is cleared even
                                    // though the file may still exist, and the list is marked for
                                    // redraw.
                                    if (!(caching && this.owner.isCachedFile(itemCopy.fileName))) {
                                        this.owner.audioCacheService.setItemDownloaded(itemUri, false);
                                        shouldRefresh = true;
                                    }
                                } else if (itemCopy.state == CacheState.DOWNLOADED) {
                                    // Here the entry says DOWNLOADED but its flag is unset. If
                                    // caching is on and the file exists the flag is set, otherwise
                                    // the state drops back to NONE; either way the row changed.
                                    path = itemCopy.fileName;
                                    available = caching && this.owner.isCachedFile(path);
                                    if (available) {
                                        this.owner.audioCacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemState(itemUri, CacheState.NONE);
                                    }
                                    shouldRefresh = true;
                                }
                                state = itemCopy.state;
                                // Queued entries start downloading only while auto-download is
                                // enabled, and only for downloadable items that are not live
                                // streams, so a queued live stream stays queued.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                        this.owner.audioCacheService.startDownload(cacheItem.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!nowPlaying || !sameTrack)) {
                                    // Example: the service moves from track 2 to track 3. Track
                                    // 2's entry still says PLAYING, fails the sameTrack test and
                                    // becomes STOPPED here, while track 3 is given PLAYING by the
                                    // block below.
                                    this.owner.audioCacheService.setItemState(itemUri, CacheState.STOPPED);
                                    shouldRefresh = true;
                                }
                            }
                            // The row the service is on takes its state from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused. In any other player
                            // state the entry keeps whatever state it had.
                            if (nowPlaying && sameTrack) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        audioCacheService = this.owner.audioCacheService;
                                        state = CacheState.STREAMING;
                                    } else {
                                        audioCacheService = this.owner.audioCacheService;
                                        state = CacheState.PLAYING;
                                    }
                                    audioCacheService.setItemState(itemUri, state);
                                    shouldRefresh = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setItemState(itemUri, CacheState.PAUSED);
                                    shouldRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag and DOWNLOADED state are
                    // checked; play states are not touched and queued downloads are not started.
                    size = this.owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        cacheItem = this.owner.playlist.getItem(i);
                        if (cacheItem != null) {
                            itemUri = cacheItem.uri;
                            if (this.owner.audioCacheService.hasItem(itemUri)) {
                                itemCopy = this.owner.audioCacheService.getItem(itemUri);
                                // Same downloaded-flag rule as in the first loop: the flag
                                // survives only while caching is on and the file exists.
                                if (itemCopy.downloaded) {
                                    if (!(caching && this.owner.isCachedFile(itemCopy.fileName))) {
                                        this.owner.audioCacheService.setItemDownloaded(itemUri, false);
                                        shouldRefresh = true;
                                    }
                                } else if (itemCopy.state == CacheState.DOWNLOADED) {
                                    path = itemCopy.fileName;
                                    available = caching && this.owner.isCachedFile(path);
                                    if (available) {
                                        this.owner.audioCacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemState(itemUri, CacheState.NONE);
                                    }
                                    shouldRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService cacheService = this.owner.audioCacheService;
            }
            // Autoboxed to Boolean; onPostExecute unboxes it, so the result must never be null.
            return shouldRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground. The whole list is redrawn only if the
            // task was not cancelled, something changed and the list view exists.
            if (!isCancelled() && ((Boolean) result).booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the
     * activity's, a missing saved playlist triggers an expansion, and an expansion error ends the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying;
            RepeatMode currentRepeatMode;
            ShuffleMode currentShuffleMode;
            Playlist newPlaylist;
            String statusName;
            if ("com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the previous one. It is also true when the service holds no playlist yet.
                isPlaying = Audio193246.this.audioService != null && (Audio193246.this.audioService.getPlaylist() == null || Audio193246.this.audioService.getPlaylist().isSamePlaylist(Audio193246.this.playlist));
                // Modes are read before the swap so the incoming playlist takes the modes already
                // in effect, not those stored with it.
                currentRepeatMode = Audio193246.this.getRepeatMode();
                currentShuffleMode = Audio193246.this.getShuffleMode();
                // The manager hands the result over through a static holder; when it is null
                // nothing on screen changes.
                newPlaylist = Audio193246_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio193246.this.playlist = newPlaylist;
                    Audio193246.this.playlist.repeatMode = currentRepeatMode;
                    Audio193246.this.playlist.shuffleMode = currentShuffleMode;
                    // mergePlaylist runs after this.playlist is assigned, which its identity check
                    // depends on, and gives the service the new playlist while keeping the track
                    // it is on.
                    Audio193246.this.mergePlaylist(Audio193246.this.playlist);
                    Audio193246.this.refreshList();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());
                    // Only the loaded branch saves here. The expanded branch does not, because
                    // expandPlaylist asked the manager to save after expanding.
                    Audio193246.this.savePlaylist();
                    // When the service was on this playlist or had none, it is given the new
                    // instance and told to start from position 0.
                    if (isPlaying) {
                        Audio193246.this.audioService.setPlaylist(Audio193246.this.playlist);
                        Audio193246.this.audioService.startPosition = 0;
                    }
                    Audio193246.markPlaying();
                    // Brings seek bar, time labels, title and buttons in line with the service now
                    // that the playlist object may have changed.
                    Audio193246.this.updatePlaybackUi();
                    Audio193246.unmarkPlaying();
                    // A paused player on this playlist gets the blinking time label, as on the
                    // Paused broadcast.
                    if (Audio193246.this.audioService != null && Audio193246.this.isPlayingThisPlaylist() && Audio193246.this.audioService.getState() == PlaybackState.Paused && Audio193246.this.blinker != null) {
                        Audio193246.this.blinker.start();
                    }
                    Audio193246.refreshDisplayState();
                }
            } else if ("com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expansion; expandPlaylist
                // also starts the refresh animation.
                Audio193246.this.expandPlaylist();
            } else if ("com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch except that the playlist is not saved again and
                // the refresh animation is stopped afterwards.
                isPlaying = Audio193246.this.audioService != null && (Audio193246.this.audioService.getPlaylist() == null || Audio193246.this.audioService.getPlaylist().isSamePlaylist(Audio193246.this.playlist));
                currentRepeatMode = Audio193246.this.getRepeatMode();
                currentShuffleMode = Audio193246.this.getShuffleMode();
                newPlaylist = Audio193246_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio193246.this.playlist = newPlaylist;
                    Audio193246.this.playlist.repeatMode = currentRepeatMode;
                    Audio193246.this.playlist.shuffleMode = currentShuffleMode;
                    Audio193246.this.mergePlaylist(Audio193246.this.playlist);
                    Audio193246.this.refreshList();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        Audio193246.this.audioService.setPlaylist(Audio193246.this.playlist);
                        Audio193246.this.audioService.startPosition = 0;
                    }
                    Audio193246.refreshDisplayState();
                }
                // Runs even when the manager returned no playlist, so the animation never stays on
                // after an expansion finishes.
                Audio193246.this.stopRefreshAnimation();
            } else if ("com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status name is parsed with valueOf, so an unknown name throws
                    // IllegalArgumentException. Only ERROR_EXPANDING stops the refresh animation;
                    // every other status leaves it as it is.
                    statusName = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING:
                                Audio193246.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio193246.refreshDisplayState();
        }
    }

    /**
     * Receives the AudioService when the bind from onStart or playTrack completes, then reconciles
     * playlists and carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            Playlist newPlaylist;
            Playlist currentQueue;
            RecyclerView.Adapter adapter;
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; the null checks that follow allow for get() returning null.
            Audio193246.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio193246.this.serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they first show
            // the service's state as it was at bind time.
            Audio193246.this.updatePlaybackUi();
            Audio193246.unmarkPlaying();
            if (!(Audio193246.this.audioService == null || !Audio193246.this.isPlayingThisPlaylist() || Audio193246.this.audioService.getState() != PlaybackState.Paused || Audio193246.this.blinker == null)) {
                Audio193246.this.blinker.start();
            }
            // Reconciling needs both a playlist and a service; otherwise only the mode icons are
            // refreshed below.
            if (!(Audio193246.this.playlist == null || Audio193246.this.audioService == null)) {
                newPlaylist = Audio193246.this.audioService.getPlaylist();
                // A service with no playlist or an empty one is given the activity's playlist from
                // position 0.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    Audio193246.this.audioService.setPlaylist(Audio193246.this.playlist);
                    Audio193246.this.audioService.startPosition = 0;
                    // refreshDisplayState always returns false, so auto-resume is set to false
                    // here.
                    Audio193246.this.audioService.setAutoResume(refreshDisplayState());
                } else if (Audio193246.this.playlist.isSamePlaylist(newPlaylist)) {
                    // For the same playlist the activity adopts the service's instance, so both
                    // share one object and one current index. Example: the service is still on
                    // track 4 from an earlier visit, and the list now shows that instance and its
                    // index. A different playlist in the service is left untouched.
                    currentQueue = newPlaylist;
                    Audio193246.this.playlist = currentQueue;
                    Audio193246.this.audioService.startPosition = 0;
                    Audio193246.this.audioService.setAutoResume(refreshDisplayState());
                    refreshDisplayState();
                    // The adapter is pointed at the adopted instance so rows reflect its current
                    // item.
                    adapter = Audio193246.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(currentQueue);
                    }
                }
                refreshDisplayState();
                // autoPlayTrack comes from the launch intent or saved state. It is played only
                // when the service is stopped, or paused on another playlist, and it is cleared in
                // every case. Example: autoPlayTrack 2 while the service plays another list is
                // dropped without playing.
                if (Audio193246.this.autoPlayTrack >= 0) {
                    if (Audio193246.this.audioService.isStopped() || Audio193246.this.audioService.isPaused() && !Audio193246.this.playlist.isSamePlaylist(Audio193246.this.audioService.getPlaylist())) {
                        Audio193246.this.playTrack(Audio193246.this.autoPlayTrack);
                    }
                    Audio193246.this.autoPlayTrack = -1;
                    Audio193246.this.playFirstPending = false;
                } else if (Audio193246.this.playFirstPending) {
                    // Plays the first track if requested; the flag is cleared so it happens once.
                    Audio193246.this.playTrack(0);
                    Audio193246.this.playFirstPending = false;
                }
            }
            // Icons are refreshed from the stored modes once the service is known.
            applyShuffleIcon(getShuffleMode());
            applyRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. bindRequested stays set, so onStart does not bind
            // again and onStop still unbinds.
            Audio193246.this.serviceBound = false;
        }
    };

    /**
     * Receives the cache service; while it is bound, download, cancel, delete and progress calls
     * go to it directly instead of through intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // cacheBound lets onStop decide whether this connection must be unbound.
            Audio193246.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio193246.this.cacheBound = true;
            // The shared cache file is selected before the per-activity file is passed to
            // mergeAndDelete, and the calls keep that order.
            Audio193246.this.audioCacheService.selectCacheFile("audio_cache.dat");
            Audio193246.this.audioCacheService.mergeAndDelete("Audio193246_cache.dat");
            refreshDisplayState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio193246.this.cacheBound = false;
            // Pending work belongs to the lost connection, so it is cleared.
            Audio193246.this.pendingTask = null;
            refreshDisplayState();
        }
    };

    /**
     * Mirrors the service's local broadcasts into the control bar. Every broadcast is ignored
     * unless the service is playing this activity's playlist, so playback of another list leaves
     * these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio193246.this.isPlayingThisPlaylist()) {
                String text;
                RecyclerView.Adapter adapter;
                if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                    intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a missing extra or an
                    // unknown name makes valueOf throw.
                    switch (PlaybackState.valueOf(text)) {
                        // Paused shows the play button and starts the blinking current-time label.
                        case Paused:
                            Audio193246.this.updatePlayPauseButtons(false);
                            if (Audio193246.this.blinker != null) {
                                Audio193246.this.blinker.start();
                                break;
                            }
                            break;
                        // Playing refreshes the whole control bar, which also restarts progress
                        // polling, then shows the pause button and stops the blink.
                        case Playing:
                            Audio193246.markPlaying();
                            Audio193246.this.updatePlaybackUi();
                            Audio193246.this.updatePlayPauseButtons(true);
                            Audio193246.this.resetBlink();
                            break;
                        // Preparing a new track shows its title and zeroes the seek bar and
                        // current time before any position arrives.
                        case Preparing:
                            if (Audio193246.this.audioService != null) {
                                Audio193246.this.setTrackTitleText(Audio193246.this.audioService.getNowPlayingText());
                            }
                            Audio193246.this.updatePlayPauseButtons(true);
                            Audio193246.this.resetBlink();
                            if (Audio193246.this.seekBar != null) {
                                Audio193246.this.seekBar.setProgress(0);
                            }
                            Audio193246.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped zeroes progress and clears the title unless it already reads
                        // no_track, in which case the case falls through to default and the label
                        // keeps no_track.
                        case Stopped:
                            Audio193246.this.resetProgressDisplay();
                            Audio193246.this.updatePlayPauseButtons(false);
                            Audio193246.this.resetBlink();
                            if (Audio193246.this.statusText != null && !Audio193246.this.statusText.equals(Audio193246.this.getString(R.string.no_track))) {
                                Audio193246.this.setTrackTitleText("");
                                break;
                            }
                        default:
                            break;
                    }
                    // After every state change the list is redrawn so row indicators follow the
                    // new state.
                    adapter = Audio193246.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only while the seek bar is known; the seek bar
                    // and label take the same value, whose unit matches the duration the seek bar
                    // max is set from.
                    if (Audio193246.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                        Audio193246.this.seekBar.setProgress(seekPosition);
                        Audio193246.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                        return;
                    }
                    Audio193246.unmarkPlaying();
                } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Audio193246.markNowPlayingText();
                    text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        // A non-empty text that arrives after the player stopped blanks the title,
                        // unless the title already reads no_track. An empty or null text shows
                        // no_track instead.
                        if (Audio193246.this.audioService != null && Audio193246.this.audioService.getState() == PlaybackState.Stopped && Audio193246.this.statusText != null && !Audio193246.this.statusText.equals(Audio193246.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio193246.this.getString(R.string.no_track);
                    }
                    Audio193246.this.setTrackTitleText(text);
                } else if (!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action) && "com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED passes the filter but matches no branch. An ERROR message
                    // replaces the title text, and a missing message leaves the title as it was.
                    text = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                    if (text != null) {
                        Audio193246.this.setTrackTitleText(text);
                    }
                }
            }
        }
    }

    private static boolean autoStartEnabled;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * banners may show.
     */
    private static AdGate adGate;
    /**
     * Cancelled and cleared in onStop so a reconciliation pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * URI of the last live stream whose status page fetch reported ERROR_BAD_PAGE or
     * ERROR_NO_PAGE. isNewBadHtml compares against it, and it is saved as LastBad7Html across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * The track info strings fill dialog 2 and are saved across recreation. A null or empty value
     * hides that row's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set while dialog 3 is fetching info for this item. It is saved as GettingTrackInfo, and
     * onCreate treats its presence like an open info dialog when choosing the playlist age limit.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Scroll offset of dialog 2, captured in onSaveInstanceState and posted back in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    private int musicBarColor;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * playlists are loaded, saved and refreshed through the manager and whether the refresh menu
     * item exists.
     */
    private boolean playlistExpandable;
    /**
     * Asks onServiceConnected or refreshList to start track 0 once; both clear it afterwards.
     */
    private boolean playFirstPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, or for good when the refresh action was removed; the
     * refresh animation methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records an animation request made before the menu existed; onCreateOptionsMenu starts the
     * animation and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be shown; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after binding it may be the very instance the service holds, so
     * index or mode changes then reach both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingTask;
    /**
     * Looked up again by updatePlaybackUi and nulled in onStop, so a view from before a restart is
     * not reused.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Index to play once the service and playlist are both ready, or -1 for none.
     */
    private int autoPlayTrack;
    /**
     * Passed to TrackLabels.getLabel when a shared text would otherwise be empty.
     */
    int currentTrackIndex;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean serviceBound;
    /**
     * True from the bindService call until onStop, so onStart does not bind twice while a
     * connection is still pending.
     */
    private boolean bindRequested;
    private AudioService audioService;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareContextEnabled;
    private boolean shareActionEnabled;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and row kept across the permission
     * dialogs and the settings screen; -1 means nothing is pending.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private AudioCacheService audioCacheService;
    /**
     * True between the cache connection's connect and disconnect callbacks, or until onStop
     * unbinds.
     */
    private boolean cacheBound;
    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation;
    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private Toast toast;
    /**
     * Both colors keep the constructor's value until applyThemeColors derives them from the
     * toolbar theme or a given icon color.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Last text passed to setTrackTitleText; it is saved as StatusText and compared against
     * no_track to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Phase of the blink; each blinker tick applies it to the current-time label and flips it.
     */
    private boolean blinkOn;
    /**
     * Created with the constructing thread's looper; metadata callbacks post their dialog changes
     * through it.
     */
    private final Handler handler;
    private BlinkTimer blinker;
    /**
     * Polls the service position once a second while it plays.
     */
    private Runnable progressUpdater;

    /**
     * Indices, the pending request and the display rotation start at -1, meaning none. Sharing is
     * on and the ringtone, notification and alarm entries are off until changed.
     */
    public Audio193246() {
        this.currentTrackIndex = -1;
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareContextEnabled = true;
        this.shareActionEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Each tick flips the current-time label between View.VISIBLE and View.INVISIBLE.
        // Nothing happens before the label has been looked up.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio193246.this.timeCurrentView != null) {
                    Audio193246.this.timeCurrentView.setVisibility(Audio193246.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio193246.this.blinkOn = !Audio193246.this.blinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio193246.this.audioService != null) {
                    if (Audio193246.this.seekBar != null) {
                        // A position of -1 shows 0:00; otherwise the label shows the formatted
                        // position.
                        int progress = Audio193246.this.audioService.getCurrentPosition();
                        if (progress != -1) {
                            Audio193246.this.seekBar.setProgress(progress);
                            Audio193246.this.setCurrentTimeText(TimeFormatter.format(progress));
                        } else {
                            Audio193246.this.seekBar.setProgress(progress);
                            Audio193246.this.setCurrentTimeText("0:00");
                        }
                        // The runnable re-posts itself only while the service is playing, so a
                        // pause or stop ends the polling chain until updatePlaybackUi posts it
                        // again.
                        if (Audio193246.this.audioService.isPlaying()) {
                            Audio193246.this.seekBar.postDelayed(Audio193246.this.progressUpdater, 1000);
                            return;
                        }
                        return;
                    }
                    Audio193246.unmarkPlaying();
                }
            }
        };
    }

    static {
        Audio193246.autoStartEnabled = true;
        Audio193246.adGate = new AdGate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // If the permission is now granted and a request was recorded, it moves on to
                    // the storage step. Example: alarm on row 5 leads to requestStorageThenSet(3,
                    // 5).
                    if (!(this.pendingRequestType == -1 || this.pendingTrackIndex == -1)) {
                        requestStorageThenSet(this.pendingRequestType, this.pendingTrackIndex);
                    }
                    break;
                }
                // Permission still refused, so the pending request is dropped.
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and the
                    // toast names the new mode.
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                    // counts as on and switches off.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.next:
                    // When the service plays this playlist the skip goes to the service. Otherwise
                    // only the activity's playlist index moves and the list is redrawn, without
                    // starting playback.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        // Pause is sent whenever the service is bound, whichever playlist it
                        // plays.
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        // Play first gives the service this playlist, then asks it to play the
                        // current index, or 0 when there is no playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getString(R.string.Audio193246_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio193246");
                        return;
                    }
                    return;
                case R.id.prev:
                    // Mirrors next: the service skips back if it plays this playlist, otherwise
                    // only the local index moves.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the list position and the group id the action; a position of -1
        // goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int requestCode;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm share one path: without the write-settings
                    // permission the settings request comes first, otherwise storage permission is
                    // checked and the sound set. A disabled entry is consumed and does nothing.
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    // Sharing sends plain text built by describeItem; a missing item or playlist
                    // shows an error toast and nothing is sent.
                    if (this.shareContextEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);

                                // describeItem returns an empty string for an item with no title
                                // and no URI; the TrackLabels label is used instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentTrackIndex));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case 6:
                    // Stores the item for onPrepareDialog, which starts the info fetch when
                    // progress dialog 3 is shown.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    // Download-then-play is offered only for downloadable items that are not live
                    // streams; other rows are silently ignored.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())) {
                            // Separate request codes from RequestCodes.next keep each
                            // PendingIntent distinct. PendingIntents matching on action and
                            // component with the same code would reuse an earlier one and its
                            // extras.
                            requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            // The play intent carries the row, the playlist id, the manager
                            // prefix, the title and a nested intent that reloads the playlist
                            // file.
                            Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193246_PlaylistManager.getPrefsPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio193246_PlaylistManager.createLoadIntent(this, "Audio193246_playlist.json");
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The cache service is handed this PendingIntent as the autoplay
                            // intent for the download.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the same PendingIntent starts it.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio193246_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio193246");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        // Plain download, same filter as above, with AUTOPLAY false in the
                        // fallback intent.
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent fallback.
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Both groups play the row through playTrack.
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio193246_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193246");
                    return true;
                case 16:
                    // Pause and stop act only when the row is the service's current track of this
                    // same playlist; for any other row the menu item is consumed and nothing
                    // happens.
                    if (this.audioService == null || this.playlist == null) {
                        return true;
                    } else {
                        boolean canPause;
                        // The row must be in the playlist the service holds and be its current
                        // index.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            canPause = true;
                        } else {
                            canPause = false;
                        }
                        if (canPause) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        return true;
                    }
                case 17:
                    if (this.audioService == null || this.playlist == null) {
                        return true;
                    } else {
                        boolean canStop;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            canStop = true;
                        } else {
                            canStop = false;
                        }
                        if (canStop) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        return true;
                    }
                case 18:
                    // Restarting the current track seeks to 0 and also resets its stored progress.
                    if (this.audioService == null || this.playlist == null) {
                        return true;
                    } else {
                        boolean canRestart;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            canRestart = true;
                        } else {
                            canRestart = false;
                        }
                        boolean changed;
                        if (canRestart) {
                            // Auto-resume is turned off before the seek so the track is not
                            // resumed from an earlier position.
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else {
                            // For any other row only the stored progress is reset, and only while
                            // the cache service is bound; nothing is redrawn otherwise.
                            changed = false;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                case 19:
                    // Deleting goes to the bound cache service or, failing that, to a DELETE
                    // intent carrying the URI.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the control stub is inflated before the buttons are looked up, and the
        // list is set up before any playlist reaches refreshList.
        super.onCreate(savedInstanceState);
        boolean gettingTrackInfo = false;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio193246_activity_title);
        // The music_controls stub gets its layout here.
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own id. applyColors later finds
            // the bar by R.id.music_controls.
            playerControlsStub.setInflatedId(View.NO_ID);
            // If inflation returns null the stub is hidden so no empty bar shows.
            if (playerControlsStub.inflate() == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons found here are cached; the play and pause fields are reused by
        // updatePlayPauseButtons.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler view; it is used without a null check here and in
        // later handlers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (savedInstanceState != null) {
            // Restores the track info dialog state, the title text and the refresh flags written
            // by onSaveInstanceState.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Saved state wins over the launch intent. After recreation the intent still carries
            // the original track, but the saved value has already been cleared to -1 once played.
            this.autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : startIntent.getIntExtra("AutoPlayTrack", -1));
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // A manager that is not yet loading or expanding lets this activity start the work itself.
        if (!Audio193246_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193246_track_types, R.array.Audio193246_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist up to 86400000 ms (one day) old is accepted.
                long ageLimit = 86400000;
                // 0 is passed instead while track info is shown or being fetched.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    ageLimit = 0;
                }
                loadPlaylist(ageLimit);
            } else {
                // A non-expandable playlist is built at once from the resource arrays, with the
                // stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193246/playlist_23";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio193246_track_files, R.array.Audio193246_track_titles, R.array.Audio193246_track_descriptions, R.array.Audio193246_track_types);
                tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id, the same id expandPlaylist gives its
                // playlist.
                tracksBuilder.id = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is already busy, the result arrives through
            // PlaylistManagerReceiver. On a fresh start the expandable and refresh flags are
            // worked out here, since no saved state holds them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193246_track_types, R.array.Audio193246_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // The animation is shown only while the manager is expanding; loading alone shows
            // none.
            if (Audio193246_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // A null display leaves the rotation at -1.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept for onPrepareDialog and onSaveInstanceState, which
                // read its fields and scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK or cancel keeps the dialog from being shown
                        // again after recreation.
                        Audio193246.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio193246.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Indeterminate, since the fetch reports no progress.
                dialog = new ProgressDialog(this);
                ProgressDialog progDialog = (ProgressDialog) dialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next request
                        // builds a fresh dialog. With no task running, cancel only closes the
                        // dialog.
                        if (Audio193246.this.trackInfoTask != null) {
                            Audio193246.this.trackInfoTask.cancel(true);
                            Audio193246.this.trackInfoTask = null;
                            Audio193246.this.trackInfoItem = null;
                            Audio193246.this.removeDialog(3);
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
        // With sharing enabled the share item shows as an always-visible action; otherwise it is
        // removed.
        if (this.shareActionEnabled) {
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
        // The refresh item stays only when needRefreshAction is set, and an animation requested
        // before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            // refreshMenuItem is nulled so the animation methods leave the removed item alone.
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        // Clearing the item keeps a late callback from describing a track for a dead activity.
        this.trackInfoItem = null;
        this.audioService = null;

        if (this.blinker != null)
            this.blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // The scroll position is saved first, so the list can return to it after the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio193246_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193246");
                Analytics.logDetail("Audio", "Refresh", null);
                return true;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat choice is not applied and the superclass handles
                // the item.
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                return handled || super.onOptionsItemSelected(item);
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                return handled || super.onOptionsItemSelected(item);
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                return handled || super.onOptionsItemSelected(item);
            case R.id.share:
                // The share text is built from the most specific source available and falls back
                // to a generic label when every source is empty.
                String text = "";
                // A prepared service supplies its now-playing text, wrapped in listening_to unless
                // it is empty or reads no_track.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    // A shareable item URI is appended after a space. Example: a title text T and
                    // a URI u give "T u"; with no title text the URI alone is used.
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = new StringBuilder().append(text).append(" ").toString();
                        }
                        text = new StringBuilder().append(text).append(audioItem.uri).toString();
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a prepared service the playlist's current item is described instead.
                    text = describeItem(this.playlist.getCurrentItem());
                }
                // When every source was empty the TrackLabels label is shared.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentTrackIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                return true;
            case R.id.shuffle_mode_off:
                // The menu path passes a null message, so no toast is shown, unlike the shuffle
                // button.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        View heading;
        // Dialog 2 is refilled on every show. An empty field hides its heading, divider and text.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    // A missing title shows track_has_no_title rather than an empty line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        trackInfoText.setText(getString(R.string.track_has_no_title));
                    } else {
                        trackInfoText.setText(this.trackInfoTitle);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                view = this.trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description follow the same rule, each with
                // its own heading, divider and text.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                view = this.trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                view = this.trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view = this.trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // earlier would have no content height to move within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The fetch depends on the item kind: live streams use StreamInfoTask, assets
            // AssetInfoTask, and anything else FileInfoTask on the URI. Each result reaches dialog
            // 2 through the handler.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // A live stream fetches stream metadata unless this URI is the one whose last
                // fetch failed. In that case empty metadata is shown without a fetch.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new MediaCallbacks.Listener() {
                            @Override
                            public void onError(String streamUrl, int code) {
                                // Only these two error codes record the URI. Other errors leave
                                // lastBadHtml unchanged, so the next request fetches again.
                                if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
                                    Audio193246.this.lastBadHtml = streamUrl;
                                }
                            }

                            @Override
                            public void onMetadata(TrackMetadata2 meta) {
                                // Metadata goes through showTrackInfo, which swaps dialog 3 for
                                // dialog 2.
                                Audio193246.this.showTrackInfo(item, meta);
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                this.trackInfoItem = item;
                // The same callback serves both the asset and the file fetch, so both fill dialog
                // 2 alike.
                MetadataCallback callback = new MetadataCallback() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        // Without tags (null) the list title shows and the tag rows stay hidden.
                        final String title = metadata != null ? metadata.title : null;
                        final String artist = metadata != null ? metadata.artist : null;
                        final String album = metadata != null ? metadata.album : null;
                        final String year = metadata != null ? metadata.year : null;
                        // Fetch state is cleared before the post, so a state save made in between
                        // no longer stores GettingTrackInfo.
                        Audio193246.this.trackInfoTask = null;
                        Audio193246.this.trackInfoItem = null;
                        if (Audio193246.this.handler != null) {
                            Audio193246.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio193246.this.removeDialog(3);
                                    // An empty tag title falls back to the playlist title. The
                                    // shoutcast text is set empty so that row hides for files and
                                    // assets.
                                    Audio193246.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio193246.this.trackInfoArtist = artist;
                                    Audio193246.this.trackInfoAlbum = album;
                                    Audio193246.this.trackInfoYear = year;
                                    Audio193246.this.trackInfoShoutcast = "";
                                    Audio193246.this.trackInfoDescription = item.description;
                                    Audio193246.this.trackInfoScrollY = 0;
                                    Audio193246.this.showingTrackInfo = true;
                                    Audio193246.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as file descriptors, relative to the playlist folder when it
                // has one.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        // Example: folder audio and URI track.mp3 give audio/track.mp3; a null or
                        // empty folder leaves the URI as it is.
                        String path = (this.playlist != null ? this.playlist.folder : null);
                        if (!(path == null || "".equals(path))) {
                            url = new StringBuilder().append(path).append("/").append(url).toString();
                        }
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, and the catch block below then handles it.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        return;
                    } catch (IOException e) {
                        // On failure dialog 2 still opens, filled from the playlist's own title
                        // and description with no tag rows.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio193246.this.removeDialog(3);
                                    Audio193246.this.fillTrackInfo(item, null);
                                    Audio193246.this.trackInfoScrollY = 0;
                                    Audio193246.this.showingTrackInfo = true;
                                    Audio193246.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items pass their URI straight to the file task.
                FileInfoTask fileTask = new FileInfoTask(callback);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to describe, the progress dialog is removed and the user told so.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio193246.this.removeDialog(3);
                        Toast.makeText(Audio193246.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Logged when dialog 3 was shown with no item to describe.
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checked;
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu subMenu = parent.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                MenuItem child = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu subMenu = parent.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checked = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checked = R.id.repeat_mode_all;
                        break;
                    default:
                        checked = R.id.repeat_mode_off;
                        break;
                }
                MenuItem child = subMenu.findItem(checked);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Example: alarm on row 5 arrives as code 3 and becomes setAsSound(5, 4). A denial or
            // an empty result does nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped after every result, granted or not.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed here as well, but only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio193246_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);
        // GettingTrackInfo is written only while a fetch is pending, so its absence tells onCreate
        // no fetch was under way.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog view, and only while it is showing.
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

    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread each start, so a changed preference applies on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Neither a live binding nor a pending bind request, so both services are bound.
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent bindIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receiver fields are null between onStop and onStart, so each receiver is registered
        // once per visible period.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193246.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Before the service connects, this shows the stopped state with no_track;
        // onServiceConnected refreshes it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when expandable and only while the manager is idle, so a
        // running load or expansion is not overwritten.
        if (this.playlistExpandable && !Audio193246_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        // The sync task is cancelled so its redraw does not arrive after the list stops.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Taken before bindRequested is cleared, so a bind that was requested but never connected
        // still unbinds both connections.
        boolean bindsMade = this.bindRequested;
        if (this.serviceBound || bindsMade) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The cache connection was bound in the same onStart call, so a pending bind request is
        // reason enough to unbind it too.
        if (this.cacheBound || bindsMade) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart; with no title view,
        // updatePlaybackUi refreshes the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears any animation request still waiting for the menu.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the mode on the activity's playlist and then on the service's, persists it as
     * PLAYLIST_MODE and shows the message when one is given.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist currentPlaylist;
        // Switching to SHUFFLE reorders the activity's playlist at once; SEQUENTIAL only changes
        // the mode.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        // The service's playlist is updated even when it is a different playlist from this
        // activity's.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the
                // activity's. When both are one instance, the shuffle above already changed it and
                // a second shuffle is skipped.
                if (this.playlist != null ? !currentPlaylist.hasSameOrder(this.playlist) : true) {
                    currentPlaylist.shuffle();
                }
            }
        }
        applyShuffleIcon(mode);
        // Stored so getShuffleMode returns the same mode after restart.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in the inactive color; SHUFFLE keeps the drawable
     * and tints it in the active color.
     */
    private void applyShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, then persists it as
     * REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        applyRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending up tinted in the active color.
     */
    private void applyRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    color = this.activeColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = this.activeColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fills the dialog 2 fields for a live stream from its stream metadata and clears artist,
     * album and year so those rows stay hidden.
     */
    void fillTrackInfo(AudioItem item, TrackMetadata2 meta) {
        String shoutcastText;
        // Metadata other than null and the object returned by empty() adds the stream details;
        // otherwise only the item's own title and description are used.
        if (meta != null && meta != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");
            // The song title goes below the item title after an empty line. Example: item Radio
            // and song X give Radio, a blank line, then X.
            this.trackInfoTitle = (meta.getSongTitle().length() > 0) ? new StringBuilder().append(item.title).append(separator).append(separator).append(meta.getSongTitle()).toString() : item.title;
            // A non-zero status shows online, zero shows offline.
            String status = getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, meta.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, meta.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, meta.bitrate);
            // Each part of the shoutcast block sits on its own line: status, current listeners,
            // peak, maximum, then bitrate.
            shoutcastText = new StringBuilder().append(status).append(separator).append(currentListeners).append(separator).append(peakListeners).append(separator).append(maxListeners).append(separator).append(bitrate).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then swaps dialog 3 for dialog 2 on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 meta) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio193246.this.removeDialog(3);
                    Audio193246.this.fillTrackInfo(item, meta);
                    Audio193246.this.trackInfoScrollY = 0;
                    Audio193246.this.showingTrackInfo = true;
                    Audio193246.this.showDialog(2);
                    // isNewBadHtml is read after the callback may have stored this URI as failing,
                    // so the label tells whether this fetch failed.
                    Analytics.logDetail("Audio", "Show Track Info", Audio193246.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds the share text for one item, or an empty string when it has neither a title nor a
     * URI.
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
                // Details in parentheses follow the title. Example: artist A and year 1999 give
                // Title (A, 1999); album B alone gives Title (B); year alone gives Title (1999).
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
                // A shareable URI is appended after a space.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI alone is used, and an empty URI leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty result passes through the listening_to format string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /** Hands the new playlist to the service, keeping the track it is currently on. */
    private void mergePlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to this.playlist first, and nothing happens without
        // a service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Since this.playlist is already the new playlist, this tests whether the service
                // holds that same instance, which needs no index repair.
                if (!current.isIdentical(this.playlist)) {
                    // A service on a different playlist is left untouched, and the method returns
                    // before setPlaylist.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item is still the one the
                    // service reports as current.
                    int index = current.getCurrentIndex();
                    // Otherwise the new playlist is searched for the service's current item, first
                    // by item and then by URI. Example: a now-playing item whose fields changed is
                    // still found by its URI.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem nowPlaying = this.audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so saveListState stores the service's state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Replaces the service's playlist and resets its start position to 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view silently drops the text.
     */
    private void setTotalTimeText(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * The text is recorded before the view lookup, so it is saved and compared even while no title
     * view exists.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Derives the active and inactive colors and applies them to the control bar's icons and
     * labels.
     */
    private void applyThemeColors(int iconColor) {
        // -1 means no color was given: the active color comes from the toolbar theme's text color,
        // or the constructor default stays when that theme attribute is missing.
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = iconColor;
            }
        } else {
            this.activeColor = iconColor;
        }
        // Inactive starts equal to active and is replaced by the theme's secondary color when a
        // toolbar theme exists.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Shuffle and repeat start in the inactive tint; applyShuffleIcon and applyRepeatIcon
            // switch them to active when a mode is on.
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Shows a short toast with the message, ignoring null or empty text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and only relabelled afterwards.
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
     * Checks, in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * a phone radio for ringtones. Each failure shows its own toast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Unmounted storage is reported with the sound type's name, which is why the type must be
        // 1, 2 or 4.
        if (isStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot be set as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || ringtoneType != 1) {
                        // Example: a device with PHONE_TYPE_NONE can still set a notification (2)
                        // or alarm (4), while a ringtone (1) shows the wifi message.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // A valid playlist whose row is out of range or null ends here.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps sound types 1, 2 and 4 to their names. Callers must map request type 3 to sound type 4
     * first, because any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case 1:
                stringResId = R.string.ringtone;
                break;
            case 2:
                stringResId = R.string.notification_sound;
                break;
            case 4:
                stringResId = R.string.alarm_sound;
                break;
            default:
                // Example: passing request type 3 directly throws IllegalArgumentException with
                // "Invalid type: 3".
                throw new IllegalArgumentException(new StringBuilder().append("Invalid type: ").append(ringtoneType).toString());
        }
        return getString(stringResId);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reports whether this app may write system settings.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below Android M this is always true; from M on Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the pending request first so onActivityResult can continue it after the settings
     * screen.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // showConfirmDialog gives both buttons the same listener, so a negative answer reaches the
        // default branch.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // On BUTTON_POSITIVE the result returns to onActivityResult with code 50,
                    // and any other answer drops the pending request.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        Audio193246.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio193246.this.pendingRequestType = -1;
                        Audio193246.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio193246.this.pendingRequestType = -1;
                Audio193246.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the request, then either asks for storage permission or, when it is already granted,
     * sets the sound at once.
     */
    private void requestStorageThenSet(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // Storage permission is requested only when it has not been granted yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android advises explaining the request, a confirmation dialog runs first;
            // refusing or cancelling it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio193246.this.pendingRequestType = -1;
                                Audio193246.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request type doubles as the permission request code,
                                // which onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio193246.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio193246.this.pendingRequestType);
                                return;
                            default:
                                Audio193246.this.pendingRequestType = -1;
                                Audio193246.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio193246.this.pendingRequestType = -1;
                        Audio193246.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system dialog appears directly, with the request type as
                // code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
            return;
        }
        // With permission already granted the request type maps to the sound type here; a type
        // outside 1 to 3 does nothing.
        switch (requestType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        // Pending values are cleared because the request was handled synchronously.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One listener handles both OK and cancel; its which argument tells them apart, and backing
     * out calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns true also when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
     * having no phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    /**
     * True only for the mounted state; a read-only mount counts as not mounted.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Seeds the manager with a playlist built only from name, modes, expand mode and id, then has
     * the manager expand the track arrays into it and save the result. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.solsarix.bible.luther.Audio193246.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193246_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193246/playlist_23";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Set before the service starts so the expansion has the modes and id to carry into the
        // result.
        Audio193246_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193246_track_files);
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193246_track_titles);
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193246_track_descriptions);
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193246_track_types);
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193246_playlist.json");
        // Saving after expansion is why the expanded branch of the receiver does not save again.
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The animation runs until the receiver sees EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Asks the manager for the saved playlist file; the answer is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.solsarix.bible.luther.Audio193246.PlaylistManager.action.LOAD", null, this, Audio193246_PlaylistManager.class);
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193246_playlist.json");
        // The maximum age is passed on unchanged; onCreate and onRestart send one day, or 0 while
        // track info is involved.
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Has the manager write the activity's playlist to the playlist file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.solsarix.bible.luther.Audio193246.PlaylistManager.action.SAVE", null, this, Audio193246_PlaylistManager.class);
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193246_playlist.json");
        // The playlist is handed over before the service starts, since the manager saves its
        // current playlist.
        Audio193246_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    private static boolean markPlaying() {
        return true;
    }

    private static boolean unmarkPlaying() {
        return false;
    }

    private static boolean markNowPlayingText() {
        return true;
    }

    private static boolean refreshDisplayState() {
        return false;
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio193246_activity_title);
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
    protected final void applyColors(int barColor, int iconColor) {
        // The bar is found by R.id.music_controls, the id onCreate keeps for the inflated layout.
        if (barColor != -1) {
            this.musicBarColor = barColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.musicBarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * Creates the adapter on first use, then only swaps its playlist, restores the saved scroll
     * position and runs any pending auto-play.
     */
    protected void refreshList() {
        if (this.recyclerView != null) {
            // The activity serves as context, click listener and menu creator for the adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio193246));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // The scroll position comes from the activity preferences saveListState wrote.
            restoreListIndex();
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrent;
                // Same auto-play rule as onServiceConnected, so whichever runs first with both a
                // playlist and a service consumes autoPlayTrack.
                if (this.autoPlayTrack >= 0) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        isCurrent = true;
                    } else {
                        isCurrent = false;
                    }
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.playFirstPending = false;
                } else if (this.playFirstPending) {
                    // Track 0 plays only when the service is stopped or paused on another
                    // playlist; the flag is cleared either way.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        isCurrent = true;
                    } else {
                        isCurrent = false;
                    }
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                    this.playFirstPending = false;
                }
            }
        }
    }

    /**
     * The stored preference wins. Since loadShuffleMode defaults to SEQUENTIAL, the fallbacks
     * apply only when the preferences are unavailable.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = loadShuffleMode();
        // Fallback order is the activity's playlist, then the service, then SEQUENTIAL.
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same order as getShuffleMode, with OFF as the last fallback.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * A stored value that names no ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL, never null.
            result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * The file name is fixed rather than per activity, and MODE_PRIVATE keeps it within this app.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking up the seek bar if it is not cached.
     */
    private void resetProgressDisplay() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Scrolls to the saved first visible row, or row 0 when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // getPreferences is private to this activity class, so the index does not mix with
            // other lists.
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current track when a
     * playlist exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // The player state is the one mergePlaylist copied from the service, or
                        // the playlist's own.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        // The flag is saved across recreation, so a pending request survives rotation.
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if present and always drops a waiting request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * True only when both a service and a playlist exist and the service holds this same playlist;
     * most UI updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu entries.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Takes the cache entry's file name, resolves it through the cache service and checks the file
     * on disk. A null or empty name, or no cache service, yields false.
     */
    private boolean isCachedFile(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getItemPath(uri)).exists();
    }

    private boolean isNewBadHtml(String uri) {
        // This is true for any non-null URI other than the last one whose stream status page was
        // unusable.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Makes index the current track and, with an item and a service, asks the service to play it.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is set even when playback cannot start below.
            this.playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter, so the list must exist; a missing adapter or
        // item only moves the index.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // The service gets this playlist with auto-resume off so it starts the chosen track fresh.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropping the cached title view makes updatePlaybackUi take the new track's title
            // from the service.
            this.trackTitleView = null;
            // With the service bound the UI is refreshed now; otherwise the play intent doubles as
            // the bind intent and onServiceConnected refreshes later.
            if (this.serviceBound) {
                updatePlaybackUi();
                return;
            }
            // Marked as requested so onStart does not bind again and onStop unbinds.
            this.bindRequested = true;
            bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Sets up the control bar for the current service state and installs the seek listener.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service playing this playlist everything shows idle: seek bar disabled,
            // zero times, no_track and the play button.
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached or the title is
                    // missing or reads no_track, so an error or stream text shown earlier stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    String time;
                    int current = this.audioService.getCurrentPosition();
                    // -1 from the service shows 0:00 instead of a negative time.
                    if (current != -1) {
                        this.seekBar.setProgress(current);
                        time = TimeFormatter.format(current);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int total = this.audioService.getDuration();
                    if (total != -1) {
                        time = TimeFormatter.format(total);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    // Polling starts only while playing; progressUpdater keeps rescheduling itself
                    // while the service plays.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every call, so only the latest one is active.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio193246.this.audioService != null) {
                            // User drags seek the service only while it plays this playlist, but
                            // the time label follows the drag in any case.
                            if (Audio193246.this.isPlayingThisPlaylist()) {
                                Audio193246.this.audioService.seekTo(progress);
                            }
                            Audio193246.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Buttons follow the service's playing flag.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the blink and leaves the time label visible; nothing happens before the label is
     * known.
     */
    private void resetBlink() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause, looking up each button on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause appears only while playing this playlist, so playback of another list shows play
        // here.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions such as -1 are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio193246_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193246");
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
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
