/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService for downloads and cached files. When the track list is expandable, the
 * playlist comes from Audio193306_PlaylistManager, which loads a saved JSON file or expands the
 * tracks and answers with local broadcasts that PlaylistManagerReceiver handles; otherwise it is
 * built straight from resource arrays. The service reports playback through local broadcasts to
 * AudioServiceReceiver, which updates the seek bar, time labels, title and play/pause buttons,
 * while progressUpdater polls the position once a second during playback. Shuffle and repeat modes
 * are kept in shared preferences and written onto both the activity's and the service's playlists.
 * onStart binds the services and registers the receivers, and onStop reverses both, so the
 * receiver fields are null between those calls.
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

import com.solsarix.bible.luther.Playlist.ExpandMode;
import com.solsarix.bible.luther.Playlist.PlaylistBuilder;
import com.solsarix.bible.luther.Playlist.RepeatMode;
import com.solsarix.bible.luther.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the click listener for the control buttons and, for PlaylistAdapter, both
 * the row-click handler and the context-menu builder, so row taps and long presses arrive in
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio193306
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator
{
    /**
     * Reconciles the cache service's per-URL records with the files on disk and with what the
     * audio service is doing, off the UI thread. It returns whether any record changed, and
     * onPostExecute turns that into an adapter refresh so the rows redraw with the new cache
     * states.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The hosting activity whose playlist, services and recyclerView the task reads;
         * doInBackground dereferences it without a null check, so it must be assigned before
         * execute.
         */
        Audio193306 activity;

        /**
         * Walks every playlist item and rewrites its cache record. With the audio service bound it
         * also starts queued downloads and sets PLAYING, STREAMING, PAUSED or STOPPED; without it,
         * only the downloaded flag and DOWNLOADED state are checked against the file.
         */
        @Override
        protected final Object doInBackground(
            final Object[] args
            )
        {
            Boolean    changed = false;
            AudioItem  curItem;
            CacheItem  cache;
            boolean    current;
            boolean    downloading;
            int        i;
            int        n;
            boolean    playing;
            boolean    saving;
            String     url;

            // With no playlist or no cache service there is nothing to compare, so the task
            // returns false and no refresh follows.
            if ( (activity.playlist == null) || (activity.audioCacheService == null) )
            {
                if ( activity.playlist != null )
                {
                }
            }
            else
            {
                // Both settings are read once, so every item in one pass is judged against the
                // same snapshot even if the user changes them during the scan.
                saving = CachePreferences.isCacheEnabled();
                downloading = CachePreferences.isAutoDownloadEnabled();

                if ( activity.audioService != null )
                {
                    // playing is true only when the service holds this activity's playlist; in
                    // that case curItem is the track the service is on, otherwise
                    // AudioItem.empty() is used as the item to compare against.
                    playing = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    if ( playing )
                        curItem = activity.audioService.getCurrentItem();
                    else
                        curItem = AudioItem.empty();

                    n = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel(true) issued from
                    // onStop stops the scan between items rather than after the whole list.
                    for ( i = 0;
                          (i < n) && !isCancelled();
                          i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            url = item.uri;
                            current = item.isSameAs( curItem );

                            cache = null;
                            if ( activity.audioCacheService.hasItem(url) )
                            {
                                cache = activity.audioCacheService.getItem( url );

                                // An item flagged downloaded keeps the flag only while caching is
                                // enabled and its file exists at getItemPath(fileName). For
                                // example, after the user turns caching off, every downloaded item
                                // loses its flag on the next pass and changed becomes true.
                                if ( cache.downloaded )
                                {
                                    if ( saving              &&
                                         (activity.audioCacheService != null) &&
                                         (cache.fileName != null) &&
                                         (cache.fileName.length() > 0) &&
                                         (new File(activity.audioCacheService.getItemPath(cache.fileName)).exists()) )
                                        ;
                                    else
                                    {
                                        activity.audioCacheService.setItemDownloaded( url, false );
                                        changed = true;
                                    }
                                }
                                else if ( cache.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if ( saving              &&
                                         (activity.audioCacheService != null) &&
                                         (cache.fileName != null) &&
                                         (cache.fileName.length() > 0) &&
                                         (new File(activity.audioCacheService.getItemPath(cache.fileName)).exists()) )
                                        activity.audioCacheService.setItemDownloaded( url, true );
                                    else
                                        activity.audioCacheService.setItemState( url, CacheItem.CacheState.NONE );
                                    changed = true;
                                }

                                // With auto-download enabled, a QUEUED item starts downloading
                                // here, but only if it is downloadable and not a live stream,
                                // since a stream has no finite file to fetch.
                                if ( downloading && (cache.state == CacheItem.CacheState.QUEUED) )
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.startDownload( item.uri );
                                }
                                else if ( (cache.state == CacheItem.CacheState.PLAYING) ||
                                          (cache.state == CacheItem.CacheState.STREAMING) )
                                {
                                    // A PLAYING or STREAMING record left on an item the service is
                                    // not currently playing is reset to STOPPED, so only the
                                    // current row shows an active state.
                                    if ( !playing || !current )
                                    {
                                        activity.audioCacheService.setItemState( url, CacheItem.CacheState.STOPPED );
                                        changed = true;
                                    }
                                }
                            }

                            // Set cache state for current item.
                            if ( playing )
                            {
                                // For the current track the record follows the service: STREAMING
                                // or PLAYING while it plays, PAUSED while paused; any other
                                // service state leaves the record as the checks above left it.
                                if ( current )
                                {
                                    if ( activity.audioService.isPlaying() )
                                    {
                                        if ( activity.audioService.isStreaming() )
                                            activity.audioCacheService.setItemState( url, CacheItem.CacheState.STREAMING );
                                        else
                                            activity.audioCacheService.setItemState( url, CacheItem.CacheState.PLAYING );
                                        changed = true;
                                    }
                                    else if ( activity.audioService.isPaused() )
                                    {
                                        activity.audioCacheService.setItemState( url, CacheItem.CacheState.PAUSED );
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; there is no playback
                    // state to copy and no queued download is started.
                    n = activity.playlist.size();
                    for ( i = 0;
                          (i < n) && !isCancelled();
                          i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            url = item.uri;

                            if ( activity.audioCacheService.hasItem(url) )
                            {
                                cache = activity.audioCacheService.getItem( url );
                                // A downloaded item whose file is still there is skipped with
                                // continue, so it never reaches changed = true; a missing file
                                // clears the flag and falls through to mark the change.
                                if ( cache.downloaded )
                                {
                                    if ( saving              &&
                                         (activity.audioCacheService != null) &&
                                         (cache.fileName != null) &&
                                         (cache.fileName.length() > 0) &&
                                         (new File(activity.audioCacheService.getItemPath(cache.fileName)).exists()) )
                                        continue;
                                    else
                                        activity.audioCacheService.setItemDownloaded( url, false );
                                }
                                else if ( cache.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if ( saving              &&
                                         (activity.audioCacheService != null) &&
                                         (cache.fileName != null) &&
                                         (cache.fileName.length() > 0) &&
                                         (new File(activity.audioCacheService.getItemPath(cache.fileName)).exists()) )
                                        activity.audioCacheService.setItemDownloaded( url, true );
                                    else
                                        activity.audioCacheService.setItemState( url, CacheItem.CacheState.NONE );
                                }
                                else
                                    continue;
                                // Reached only after one of the two branches above actually
                                // rewrote the record, because every no-change path ended in
                                // continue.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(
            final Object result
            )
        {
            // The cast matches doInBackground, which returns a Boolean. The adapter is refreshed
            // only when something changed and the task was not cancelled, so a cancelled scan
            // leaves the rows as they were.
            Boolean changed = (Boolean)result;
            if ( !isCancelled() && changed )
            {
                if ( (activity.recyclerView != null) )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts and maps them to control-bar updates.
     * Registered in onStart and unregistered in onStop, so it only runs while the activity is
     * visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            final Context context,
            final Intent  intent
            )
        {
            AudioService.PlaybackState  state;
            String                      status;
            String                      type;

            type = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback of another list never changes this screen's controls.
            if ( !isPlaylistActive() )
                ;
            else if ( "com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(type) )
            {
                status = intent.getStringExtra( "com.solsarix.bible.luther.extra.STATE" );
                intent.getIntExtra( "com.solsarix.bible.luther.extra.PLAYER_TYPE", 0 );
                // Enum.valueOf throws IllegalArgumentException when the extra is not a
                // PlaybackState name and NullPointerException when the extra is missing, so the
                // sender must always include a valid state name.
                state = AudioService.PlaybackState.valueOf( status );

                switch (state)
                {
                    // A new track is loading: the title is taken from the service, the pause
                    // button is shown, and the seek bar and elapsed time restart at zero before
                    // any position broadcast arrives.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseButtons( true );
                        resetTimeBlink();
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        resetTimeBlink();
                        break;

                    // While paused, the blinker flashes the elapsed-time label; Preparing, Playing
                    // and Stopped call resetTimeBlink to stop it and leave the label visible.
                    case Paused:
                        updatePlayPauseButtons( false );
                        if (blinker != null)
                            blinker.start();
                        break;

                    // onStop clears seekBar, so a broadcast arriving later can find the field
                    // null; it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        if (seekBar != null)
                            seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        resetTimeBlink();

                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder, so the placeholder is not replaced by an empty string.
                        if ( (statusText != null) &&
                             !statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle( "" );
                        break;

                    default:
                        break;
                }

                // Every state change refreshes the adapter so row indicators such as the playing
                // marker follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                     adapter.notifyDataSetChanged();
            }
            else if ( "com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(type) )
            {
                // The position is in the same unit as the seek bar's maximum, which
                // refreshPlaybackUi sets from getDuration, and TimeFormatter turns it into the
                // elapsed-time label.
                if ( seekBar != null )
                {
                    int newPos = intent.getIntExtra( "com.solsarix.bible.luther.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( newPos );
                    setCurrentTime( TimeFormatter.format(newPos) );
                }
            }
            else if ( "com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(type) )
            {
                // An empty text becomes the no_track placeholder. A non-empty text is blanked when
                // the service is stopped and the title shows something other than the placeholder,
                // so a stale title does not return after a stop.
                status = intent.getStringExtra( "com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT" );
                if ( (status == null) || (status.length() == 0) )
                    status = getString( R.string.no_track );
                else if (    (audioService != null) &&
                             (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                             (statusText != null) && !statusText.equals(getString(R.string.no_track)) )
                    status = "";
                setTrackTitle( status );
            }
            else if ( "com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(type) )
            {

            }
            else if ( "com.solsarix.bible.luther.broadcast.ERROR".equals(type) )
            {
                // Error text reuses the title slot; a broadcast without a message leaves the title
                // as it was.
                status = intent.getStringExtra( "com.solsarix.bible.luther.extra.ERROR_MESSAGE" );
                if ( status != null )
                    setTrackTitle( status );
            }
        } // onReceive()
    } // class AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            final Context context,
            final Intent  intent
            )
        {
        } // onReceive()
    } // class AudioCacheServiceReceiver

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent to
     * Audio193306_PlaylistManager. The loaded or expanded list is not in the broadcast; it is read
     * from the manager's static getLastPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            final Context context,
            final Intent  intent
            )
        {
            boolean firstTrack = false;
            Playlist newList;
            RepeatMode oldRepeatMode;
            ShuffleMode oldShuffleMode;
            PlaylistStatus status;
            String statusName;
            String type;

            type = intent.getAction();
            if ( "com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(type) )
            {
                // firstTrack is set when the service has no playlist yet or already holds this
                // one; in that case the service is handed the new list and told to start at
                // position 0.
                if ( (audioService != null) &&
                     (audioService.getPlaylist() == null ||
                      audioService.getPlaylist().isSamePlaylist(playlist)) )
                    firstTrack = true;

                // The loaded list is given the modes the user last chose, read from preferences,
                // so a saved file cannot bring back an older shuffle or repeat setting.
                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();
                newList = Audio193306_PlaylistManager.getLastPlaylist();
                if ( newList != null )
                {
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // mergePlaylists must run after playlist is reassigned, because it compares
                    // the service's list with the playlist field, which now holds the new list.
                    mergePlaylists( playlist );
                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );
                    // The merged list, carrying the current modes and track index, is written back
                    // to the JSON file straight after loading.
                    savePlaylist();

                    if ( firstTrack )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // If the service is paused on this playlist, the elapsed-time blinker is
                    // restarted, since a newly built screen has it stopped.
                    if (    (audioService != null)
                         && isPlaylistActive()
                         && (audioService.getState() == AudioService.PlaybackState.Paused) )
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ( "com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(type) )
            {
                // An older playlist was not loaded, so expand and create a new one.
                expandPlaylist();
            }
            else if ( "com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(type) )
            {
                // Same handling as PLAYLIST_LOADED except that no save request is sent here,
                // because expandPlaylist already asked the manager to save after expanding.
                if ( (audioService != null) &&
                     (audioService.getPlaylist() == null ||
                      audioService.getPlaylist().isSamePlaylist(playlist)) )
                    firstTrack = true;

                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();
                newList = Audio193306_PlaylistManager.getLastPlaylist();
                if ( newList != null )
                {
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    mergePlaylists( playlist );
                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    if ( firstTrack )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when getLastPlaylist returns null, so the refresh spinner started by
                // expandPlaylist always stops once expansion reports back.
                stopRefreshing();
            }
            else if ( "com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(type) )
            {
            }
            else if ( "com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.ERROR".equals(type) )
            {
                // Only ERROR_EXPANDING has a handler, stopping the spinner; other error statuses
                // change nothing. A status that is not a PlaylistStatus name makes valueOf throw.
                statusName = intent.getStringExtra( "com.solsarix.bible.luther.PlaylistManager.extra.STATUS" );
                if ( statusName != null )
                {
                    status = PlaylistStatus.valueOf( statusName );
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        } // onReceive()
    } // class PlaylistManagerReceiver

    /**
     * Listens for the results of SetRingtoneService, which setAsSound starts; both of its actions
     * are accepted without any handling.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            final Context context,
            final Intent  intent
            )
        {
            String type = intent.getAction();
            if ( "com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(type) )
            {
            }
            else if ( "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(type) )
            {
            }
        } // onReceive()
    } // class SetRingtoneReceiver

    // If true, the returning state from onRetainCustomNonConfigurationInstance() has been requested
    private boolean retainingInstance;
    /**
     * The refresh action item, found in onCreateOptionsMenu only when needRefreshAction is true;
     * null otherwise, in which case startRefreshing just records the request in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and onSaveInstanceState carries it across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set from playlistExpandable, since only an
     * expandable playlist can be refreshed.
     */
    private boolean needRefreshAction;
    /**
     * Stays -1 in the code shown; the share actions pass it to TrackLabels.getLabel when no other
     * share text can be built.
     */
    int currentIndex = -1;
    private PendingTask pendingLoader;
    /**
     * Permission type (1 ringtone, 2 notification, 3 alarm) and playlist position saved while a
     * permission dialog or the system settings screen is open; both return to -1 once the request
     * finishes or is declined.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each flag controls whether onCreateItemContextMenu adds that action and whether
     * onContextItemSelected acts on it; only sharing starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Whether the track info dialog is open; saved in the bundle so a recreated activity knows to
     * keep the dialog's data.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by the SHOW_TRACK_INFO dialog, filled by the metadata callbacks and saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; set before showDialog(CHECK_TRACK_INFO) and cleared when
     * the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean shareActionVisible = true;
    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int CHECK_TRACK_INFO = 3;
    /**
     * Visibility to apply on the blinker's next tick; it flips on every tick.
     */
    private boolean currentTimeVisible = false;

    /**
     * URL of the last stream whose status page could not be read; isNewTrackInfoHtml compares
     * against it so that stream is not queried again. volatile so a write from the stream task's
     * callback is seen by the thread reading it.
     */
    volatile String lastBadTrackInfoHtml;

    private static boolean enabled = true;
    /**
     * Shared by all instances; shouldShowAds asks it whether ads are enabled for this activity.
     */
    private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();

    /**
     * A single Toast is created lazily and reused, so repeated mode changes update the text of one
     * toast instead of creating a new one each time; null or empty messages are ignored.
     */
    private void showToast(
        String message
        )
    {
        if ( (message != null) && (message.length() > 0) )
        {
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets refreshSpinning
     * so onCreateOptionsMenu can start it once the item is available.
     */
    private void startRefreshing()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * Also clears refreshSpinning, so a later menu creation does not restart a spinner that has
     * already been stopped.
     */
    private void stopRefreshing()
    {
        if ( refreshMenuItem != null )
            MenuItemCompat.collapseActionView( refreshMenuItem );
        refreshSpinning = false;
    }

    /**
     * Both buttons share one OnClickListener, which tells them apart by its which argument;
     * onCancel covers dismissal by the back key or an outside touch.
     */
    private void showPermissionRationale(
        final String                    message,
        final DialogInterface.OnClickListener   onClick,
        final DialogInterface.OnCancelListener  onCancel
        )
    {
        new AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, onClick )
            .setNegativeButton( android.R.string.cancel, onClick )
            .setOnCancelListener( onCancel )
            .create()
            .show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * systems need the runtime check.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this));
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Audio193306_activity_title );
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The ad gate decides per activity, here with the "none" key.
        return accessChecker.isEnabled( this, "none" );
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdManager.loadBanner( this, (LinearLayout)findViewById(R.id.contentAdLayout) );
    }

    /**
     * Returns false for null and for the URL that last failed, so a stream with a broken status
     * page shows empty info instead of another network lookup.
     */
    private boolean isNewTrackInfoHtml(
        String html
        )
    {
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    /**
     * Creates the adapter the first time and swaps the playlist into it afterwards, restores the
     * saved scroll position, and then carries out any pending auto-play once both the playlist and
     * the service exist.
     */
    private void refreshPlaylistView()
    {
        if ( recyclerView == null )
            ;
        else
        {
            if ( recyclerView.getAdapter() == null )
                recyclerView.setAdapter( new PlaylistAdapter(
                    this,  // context
                    this,  // onItemClickListener
                    this,  // contextMenuCreator
                    playlist,
                    R.layout.audio_list_row_audio193306 ) );
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.setPlaylist( playlist );
            }

            restoreListScroll();

            if ( (playlist != null) && (audioService != null) )
            {
                boolean active;
                int autoPlay;
                int item;

                // autoPlayTrack is consumed once: it is reset to -1 whether or not the track
                // started. For example, with autoPlayTrack 3 and the service stopped, playTrack(3)
                // runs; if the service is playing this same list, nothing starts and the request
                // is still dropped.
                autoPlay = autoPlayTrack;
                if ( autoPlay >= 0 )
                {
                    active = playlist.isSamePlaylist( audioService.getPlaylist() );
                    // Reads as isStopped() || (isPaused() && !active), because && binds tighter
                    // than ||.
                    if (    audioService.isStopped() ||
                            audioService.isPaused() && !active )
                    {
                        item = autoPlayTrack;
                        playTrack( item );
                    }
                    autoPlayTrack = -1;
                }
                else
                {
                    // With no auto-play index, track 0 starts only when playFirstPending was set;
                    // if neither was requested, the method returns without touching
                    // playFirstPending.
                    if ( playFirstPending )
                    {
                        active = playlist.isSamePlaylist( audioService.getPlaylist() );
                        if (    audioService.isStopped() ||
                                audioService.isPaused() && !active )
                            playTrack( 0 );
                    }
                    else
                        return;
                }
                playFirstPending = false;
            }

        }
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying the name, id and current
     * modes, then asks the manager service to expand the tracks from the resource arrays and save
     * the result. The spinner started here is stopped by PLAYLIST_EXPANDED or by an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Context ctxt = getApplicationContext();
        // The application context is used, so the intent does not keep a reference to this
        // activity.
        Intent i = new Intent( "com.solsarix.bible.luther.Audio193306.PlaylistManager.action.EXPAND", null, ctxt, Audio193306_PlaylistManager.class );
        PlaylistBuilder b = new PlaylistBuilder( this );
        b.name = "Audio193306/playlist_44";
        b.expandMode = ExpandMode.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.id = getClass().getName();
        Audio193306_PlaylistManager.setLastPlaylist( b.build() );
        i.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193306_track_files );
        i.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193306_track_titles );
        i.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193306_track_descriptions );
        i.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193306_track_types );
        i.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193306_playlist.json" );
        i.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( i );
        startRefreshing();
    }

    /**
     * Asks the manager to read the saved JSON file, giving the maximum age in milliseconds; it
     * answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(
        final long maxAgeMilliSecs
        )
    {
        Context ctxt = this;
        Intent i = new Intent( "com.solsarix.bible.luther.Audio193306.PlaylistManager.action.LOAD", null, ctxt, Audio193306_PlaylistManager.class );
        i.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193306_playlist.json" );
        i.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs );
        startService( i );
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through the
     * static setLastPlaylist, so that call must come before startService.
     */
    private void savePlaylist()
    {
        Context ctxt = this;
        Intent i = new Intent( "com.solsarix.bible.luther.Audio193306.PlaylistManager.action.SAVE", null, ctxt, Audio193306_PlaylistManager.class );
        i.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193306_playlist.json" );
        Audio193306_PlaylistManager.setLastPlaylist( playlist );
        startService( i );
    }

    /**
     * Hands newList to the service while keeping the service on the track it is playing. When the
     * service holds a different playlist the method returns early and the service keeps its own
     * list.
     */
    private void mergePlaylists(
        final Playlist        newList
        )
    {
        Playlist            origList;

        if ( (audioService != null) && (newList != null) )
        {
            origList = audioService.getPlaylist();
            if ( origList != null )
            {
                Playlist.prepare();
                // Callers assign playlist = newList before calling, so this compares the service's
                // list with the incoming one; an identical list needs no index transfer.
                if ( !origList.isIdentical(playlist) )
                {
                    if ( !origList.isSamePlaylist(newList) )
                        return;

                    // The old index is trusted only if the service's current item sits at that
                    // index; otherwise newList is searched for the exact item, then for its URI.
                    // For example, if the service plays URI X at index 5 and newList has X at
                    // index 2, index 2 is used.
                    int matchIndex = origList.getCurrentIndex();
                    if ( (matchIndex == -1) ||
                         !AudioItem.areSame(
                            origList.getItem(matchIndex),
                            audioService.getCurrentItem()) )
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null )
                        {
                            // Find the exact item match.
                            matchIndex = newList.indexOf( item );
                            // If this failed, find just the URL match.
                            if ( matchIndex == -1 )
                                matchIndex = newList.indexOfUri( item.uri );
                        }
                        else
                            matchIndex = -1;
                    }

                    // A failed search gives -1, which isValidIndex rejects, so newList keeps its
                    // own current index.
                    if ( newList.isValidIndex(matchIndex) )
                        newList.setCurrentIndex( matchIndex );
                }
                // The service's playback state is copied onto the list, which saveListScroll later
                // stores under playerState.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist( newList );
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager manager;
        boolean result = true;

        manager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        if ( manager != null )
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * Maps the sound type codes 1, 2 and 4 used by setAsSound to display names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(
        final int    soundType
        )
    {
        int  resId;

        switch (soundType)
        {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: ".concat(String.valueOf(soundType)) );
        }

        return getString( resId );
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones, that the device has a phone. Only
     * then does it start SetRingtoneService with the item, the playlist folder and the type; each
     * failed check shows its own toast.
     */
    private void setAsSound(
        final int    itemIndex,
        final int    soundType
        )
    {
        AudioItem  item = null;
        Intent     intent;

        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                if ( playlist.isValidIndex(itemIndex) )
                    item = playlist.getItem( itemIndex );

                if ( item != null )
                {
                    if ( item.type.isLiveStream() )
                    {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG
                            ).show();
                    }
                    else if ( !hasCellularPhone() && (soundType == 1) )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", soundType );
                        startService( intent );
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG
                ).show();
        }
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores saved state and then
     * obtains a playlist in one of three ways: wait for a manager already at work, ask the manager
     * to load, or build the list directly. Colors are applied last, once every view exists.
     */
    @Override
    public void onCreate(
        Bundle savedInstanceState
        )
    {
        ImageButton        b;
        ViewStub           s;
        boolean            trackInfoRequested;

        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle( R.string.Audio193306_activity_title );

        s = (ViewStub)findViewById( R.id.music_controls );
        if ( s != null )
        {
            s.setLayoutResource( R.layout.music_controls );
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // taking one from the stub.
            s.setInflatedId( View.NO_ID );
            if ( s.inflate() == null )
                s.setVisibility( View.GONE );
        }

        if ( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );

        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );

        b = (ImageButton) findViewById( R.id.prev );
        if ( b != null )
            b.setOnClickListener( this );

        b = (ImageButton) findViewById( R.id.next );
        if ( b != null )
            b.setOnClickListener( this );

        b = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( b != null )
            b.setOnClickListener( this );

        b = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( b != null )
            b.setOnClickListener( this );

        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // trackInfoRequested is also set when a metadata lookup was running at save time, so that
        // lookup is treated as a request even if the dialog was not yet visible.
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            trackInfoRequested = showingTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrackItem != null )
                trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
                setTrackTitle( statusText );
            refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
            trackInfoRequested = false;

        // On recreation the auto-play index comes from the bundle, so a track already started is
        // not replayed from the launching intent's AutoPlayTrack extra.
        Intent resumeIntent = getIntent();
        if ( resumeIntent != null )
        {
            autoPlayTrack = ( savedInstanceState != null ? savedInstanceState.getInt( "AutoPlayTrack", -1 )
                    : resumeIntent.getIntExtra( "AutoPlayTrack", -1 ) );
            resumeIntent.getBooleanExtra( "fromNotification", false );
        }
        playFirstPending = false;

        // When the manager is already loading or expanding, no second request is sent; the pending
        // broadcast will deliver the playlist. Expandability is only computed on first creation,
        // because a recreated activity restored it above.
        if ( Audio193306_PlaylistManager.isLoadingOrExpanding(this) )
        {
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio193306_track_types, R.array.Audio193306_track_files );
                needRefreshAction = playlistExpandable;
            }
            if ( Audio193306_PlaylistManager.isExpanding(this) )
                startRefreshing();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio193306_track_types, R.array.Audio193306_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // A track info dialog that was showing or requested leads to a maximum age of 0
                // instead of one day.
                loadPlaylist( ((showingTrackInfo || trackInfoRequested) ? 0L : DateUtils.DAY_IN_MILLIS) ); // 24 hours
            }
            else
            {
                // A non-expandable list is built directly from the four resource arrays, so there
                // is no manager round trip and the list view is filled immediately.
                PlaylistBuilder b2 = new PlaylistBuilder(this);
                b2.name = "Audio193306/playlist_44";
                b2 = b2.addTracks(
                    this,
                    R.array.Audio193306_track_files,
                    R.array.Audio193306_track_titles,
                    R.array.Audio193306_track_descriptions,
                    R.array.Audio193306_track_types );
                b2.expandMode = ExpandMode.AUTOMATIC;
                b2.shuffleMode = getShuffleMode();
                b2.repeatMode = getRepeatMode();
                b2.id = getClass().getName();
                playlist = b2.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadBanner( this, (LinearLayout)findViewById(R.id.contentAdLayout) );

        WindowManager windowManager = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to derive the control colors from the toolbar theme.
        applyThemeColors( -1 );
    }

    /**
     * Request codes 1 to 3 are the permission types from handleSetAudioRequest; type 3 (alarm)
     * maps to sound type 4. A denied or empty result does nothing, and the pending fields are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
        int    requestCode,
        String permissions[],
        int[]  grantedResults
        )
    {
        switch (requestCode)
        {
            case 1:
                if ( grantedResults.length > 0 &&
                     (grantedResults[0] == PackageManager.PERMISSION_GRANTED) )
                    setAsSound( pendingPermissionItem, 1 );
                break;

            case 2:
                if ( grantedResults.length > 0 &&
                     (grantedResults[0] == PackageManager.PERMISSION_GRANTED) )
                    setAsSound( pendingPermissionItem, 2 );
                break;

            case 3:
                if ( grantedResults.length > 0 &&
                     (grantedResults[0] == PackageManager.PERMISSION_GRANTED) )
                    setAsSound( pendingPermissionItem, 4 );
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantedResults );
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Stores the request in the pending fields so the asynchronous permission result can resume
     * it, then either asks for storage permission, using the type as request code, or, if it is
     * already granted, calls setAsSound at once. Type 3 becomes sound type 4; unknown types do
     * nothing.
     */
    private void handleSetAudioRequest(
        final int    type,
        final int    itemIndex
        )
    {
        pendingPermissionType = type;
        pendingPermissionItem = itemIndex;

        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
             PackageManager.PERMISSION_GRANTED )
        {
            // When the system says a rationale should be shown, the request is only made after the
            // user presses OK; pressing Cancel or dismissing drops the pending request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) )
                showPermissionRationale(
                    getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                            DialogInterface  dialog,
                            int              which
                            )
                        {
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio193306.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType );
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        } },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(
                            DialogInterface dialog
                            )
                        {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        } }
                    );
            else
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type );
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                case 1:
                    setAsSound( itemIndex, 1 );
                    break;

                case 2:
                    setAsSound( itemIndex, 2 );
                    break;

                case 3:
                    setAsSound( itemIndex, 4 );
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Explains why write-settings access is needed, then opens the system screen for this package
     * with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(
        final int   type,
        final int   itemIndex
        )
    {
        pendingPermissionType = type;
        pendingPermissionItem = itemIndex;

        showPermissionRationale(
            getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(
                    DialogInterface  dialog,
                    int              which
                    )
                {
                    Intent intent;
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse("package:com.solsarix.bible.luther") );
                            startActivityForResult( intent, 50 );
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                } },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(
                    DialogInterface dialog
                    )
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            }
            );
    }

    /**
     * On return from the settings screen with request code 50, a granted permission resumes the
     * saved request through the storage-permission check; if it is still denied, the request is
     * dropped. Other codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(
        final int    requestCode,
        final int    resultCode,
        final Intent data
        )
    {
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                if ( (pendingPermissionType != -1) && (pendingPermissionItem != -1) )
                    handleSetAudioRequest( pendingPermissionType, pendingPermissionItem );
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * The keys mirror those read back in onCreate. The dialog's scroll offset is read from the
     * live view only while the dialog is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(
            Bundle savedInstanceState
    )
    {
        super.onSaveInstanceState( savedInstanceState );
        savedInstanceState.putInt( "AutoPlayTrack", autoPlayTrack );

        if ( pendingTrackItem != null )
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        savedInstanceState.putString( "LastBad7Html", lastBadTrackInfoHtml );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && (trackInfoView != null) )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        savedInstanceState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState
    )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Set when the system asks for a retained instance during a configuration change, and cleared
     * again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable playlist, coming back to a stopped activity refreshes the list: EXPANDED
     * status expands again, SAVED reloads a file up to one day old, and any other status leaves it
     * alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if ( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus stat;
            stat = Audio193306_PlaylistManager.getStatus( this );
            if ( stat == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( stat == PlaylistStatus.SAVED )
            {
                loadPlaylist( DateUtils.DAY_IN_MILLIS ); // 24 hours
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

    /**
     * The scroll position and current track are saved on every pause, so restoreListScroll has a
     * recent value.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListScroll();

        retainingInstance = false;
    }

    /**
     * Binds both services once per start (serviceBinding prevents a second bind while one is
     * pending), registers the three receivers, and redraws the controls from whatever service
     * state is already known.
     */
    @Override
    public void onStart()
    {
        Intent                  i;
        IntentFilter            filter;

        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            i = new Intent( "com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class );
            i.putExtra( "com.solsarix.bible.luther.extra.PLAYER_TYPE", 0 );
            // Binding with BIND_AUTO_CREATE creates the service if needed; audioService stays null
            // until onServiceConnected runs.
            bindService( i, audioServiceConnection, Context.BIND_AUTO_CREATE );
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is created and registered only when its field is null, matching onStop,
        // which unregisters it and clears the field.
        if ( audioServiceReceiver == null )
        {
            filter = new IntentFilter( "com.solsarix.bible.luther.broadcast.STATE_CHANGED" );
            filter.addAction( "com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.solsarix.bible.luther.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.solsarix.bible.luther.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.solsarix.bible.luther.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
        }

        if ( setRingtoneReceiver == null )
        {
            filter = new IntentFilter( "com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.solsarix.bible.luther.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
        }

        if ( playlistManagerReceiver == null )
        {
            filter = new IntentFilter( "com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.solsarix.bible.luther.Audio193306.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
        }

        refreshPlaybackUi();
    } // onStart()

    /**
     * Saves an expandable playlist unless the manager is still writing or expanding one, cancels
     * the cache task, unbinds both services, unregisters the receivers and drops cached views that
     * the next start will look up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if ( playlistExpandable && !Audio193306_PlaylistManager.isSavingOrExpanding(this) )
            savePlaylist();

        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Captured before serviceBinding is reset: both services were bound in the same onStart
        // step, so a still-pending audio binding means the cache binding has to be released too,
        // even though cacheServiceBound is still false.
        boolean bindingPending = serviceBinding;
        if ( serviceBound || serviceBinding )
        {
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if ( cacheServiceBound || bindingPending )
        {
            unbindService( cacheServiceConnection );
            cacheServiceBound = false;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Cleared so setTrackTitle and the stop handling look the views up again instead of
        // reusing them after the stop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();

    }

    /**
     * Cancels any running metadata lookup so its callback finds no pending item, and stops the
     * blinker before the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Forces share into the action bar when it is enabled, keeps the refresh item only for
     * expandable playlists, and replays a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(
        Menu menu
    )
    {
        MenuInflater     inflater;
        MenuItem         item;

        inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareActionVisible )
        {
            item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshSpinning )
                startRefreshing();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.createOptionsMenu( inflater, menu );
    }

    /**
     * SHOW_TRACK_INFO fills the prepared dialog from the trackInfo fields; CHECK_TRACK_INFO starts
     * the metadata lookup whose result later opens SHOW_TRACK_INFO. The system calls this each
     * time the dialog is shown, so each display reflects the current fields.
     */
    @Override
    protected void onPrepareDialog(
        final int       id,
        final Dialog    dialog
        )
    {
        TextView          t;
        View              section;
        View              v;

        super.onPrepareDialog( id, dialog );

        if ( id == SHOW_TRACK_INFO )
        {
            if ( showingTrackInfo && (trackInfoView != null) )
            {
                t = (TextView)trackInfoView.findViewById( R.id.title_text );
                if ( t != null )
                    t.setText( (trackInfoTitle == null) || (trackInfoTitle.length() == 0)
                               ? getString(R.string.track_has_no_title)
                               : trackInfoTitle );

                // Each optional section has a heading, a divider line and a text view; all three
                // are shown when the value is non-empty and hidden with GONE otherwise, so empty
                // sections take no space.
                section = trackInfoView.findViewById( R.id.artist_heading );
                v = trackInfoView.findViewById( R.id.artist_line );
                t = (TextView)trackInfoView.findViewById( R.id.artist_text );
                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
                {
                    if ( section != null )
                        section.setVisibility( View.VISIBLE );
                    if ( v != null )
                        v.setVisibility( View.VISIBLE );
                    if ( t != null )
                    {
                        t.setText( trackInfoArtist );
                        t.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( section != null )
                        section.setVisibility( View.GONE );
                    if ( v != null )
                        v.setVisibility( View.GONE );
                    if ( t != null )
                        t.setVisibility( View.GONE );
                }

                section = trackInfoView.findViewById( R.id.album_heading );
                v = trackInfoView.findViewById( R.id.album_line );
                t = (TextView)trackInfoView.findViewById( R.id.album_text );
                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
                {
                    if ( section != null )
                        section.setVisibility( View.VISIBLE );
                    if ( v != null )
                        v.setVisibility( View.VISIBLE );
                    if ( t != null )
                    {
                        t.setText( trackInfoAlbum );
                        t.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( section != null )
                        section.setVisibility( View.GONE );
                    if ( v != null )
                        v.setVisibility( View.GONE );
                    if ( t != null )
                        t.setVisibility( View.GONE );
                }

                section = trackInfoView.findViewById( R.id.year_heading );
                v = trackInfoView.findViewById( R.id.year_line );
                t = (TextView)trackInfoView.findViewById( R.id.year_text );
                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
                {
                    if ( section != null )
                        section.setVisibility( View.VISIBLE );
                    if ( v != null )
                        v.setVisibility( View.VISIBLE );
                    if ( t != null )
                    {
                        t.setText( trackInfoYear );
                        t.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( section != null )
                        section.setVisibility( View.GONE );
                    if ( v != null )
                        v.setVisibility( View.GONE );
                    if ( t != null )
                        t.setVisibility( View.GONE );
                }

                section = trackInfoView.findViewById( R.id.shoutcast_heading );
                v = trackInfoView.findViewById( R.id.shoutcast_line );
                t = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
                {
                    if ( section != null )
                        section.setVisibility( View.VISIBLE );
                    if ( v != null )
                        v.setVisibility( View.VISIBLE );
                    if ( t != null )
                    {
                        t.setText( trackInfoShoutcast );
                        t.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( section != null )
                        section.setVisibility( View.GONE );
                    if ( v != null )
                        v.setVisibility( View.GONE );
                    if ( t != null )
                        t.setVisibility( View.GONE );
                }

                section = trackInfoView.findViewById( R.id.description_heading );
                v = trackInfoView.findViewById( R.id.description_line );
                t = (TextView)trackInfoView.findViewById( R.id.description_text );
                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
                {
                    if ( section != null )
                        section.setVisibility( View.VISIBLE );
                    if ( v != null )
                        v.setVisibility( View.VISIBLE );
                    if ( t != null )
                    {
                        t.setText( trackInfoDescription );
                        t.setVisibility( View.VISIBLE );
                        final ScrollView scrollView =(ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if ( (scrollView != null) )
                        {
                            // The saved scroll offset is posted to run after the description text
                            // has been set, so it applies to the filled-in content instead of the
                            // empty layout.
                            scrollView.post
                                (
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo( 0, trackInfoScrollY );
                                        }
                                    }
                                );
                        }
                    }
                }
                else
                {
                    if ( section != null )
                        section.setVisibility( View.GONE );
                    if ( v != null )
                        v.setVisibility( View.GONE );
                    if ( t != null )
                        t.setVisibility( View.GONE );
                }
            }
        }
        else if ( id == CHECK_TRACK_INFO )
        {
            // Picks the lookup by item kind: a live stream queries its status page unless that URL
            // failed before, an asset is read through an AssetFileDescriptor, and anything else
            // goes to FileInfoTask with the item's URI.
            final AudioItem item = pendingTrackItem;
            if ( item != null )
            {
                if ( item.type.isLiveStream() )
                {
                    if ( isNewTrackInfoHtml(item.uri) )
                    {
                        pendingTrackItem = item;
                        // The stream task reports back through onMetadata or onError; only
                        // onMetadata opens the info dialog.
                        StreamInfoTask streamTask = new StreamInfoTask( new MediaCallbacks.Listener()
                            {
                                @Override
                                public void onMetadata(
                                    final TrackMetadata2  metadata
                                    )
                                {
                                    TrackMetadata2 metadata2 = metadata;

                                    // Missing metadata is shown as empty info.
                                    if ( (metadata2 == null) || (metadata2 == TrackMetadata2.empty()) )
                                    {
                                        metadata2 = null;
                                    }

                                    showTrackInfo( item, metadata2 );
                                }

                                @Override
                                public void onError(
                                    final String  streamUrl,
                                    final int     code
                                    )
                                {
                                    // A stream without a usable status page is recorded as failed.
                                    if ( (code == StreamInfoTask.ERROR_BAD_PAGE) || (code == StreamInfoTask.ERROR_NO_PAGE) )
                                        lastBadTrackInfoHtml = streamUrl;
                                }
                            } );
                        trackInfoTask = streamTask;
                        streamTask.execute( new String[]{ item.uri } );
                    }
                    else
                        showTrackInfo( item, TrackMetadata2.empty() );
                }
                else
                {
                    pendingTrackItem = item;
                    MetadataCallback lis = new MetadataCallback()
                    {
                        @Override
                        public void onMetadataLoaded(
                            final TrackMetadata   metadata
                            )
                        {
                            // Runs on the UI thread. The file's tags fill artist, album and year;
                            // without tags they stay empty.
                            removeDialog( CHECK_TRACK_INFO );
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
                            showDialog( SHOW_TRACK_INFO );
                            Analytics.trackEvent( getActivityType(), "Show Track Info", "MediaMetadata" );
                        }
                    };
                    if ( item.isAsset() )
                    {
                        AssetInfoTask assetTask = new AssetInfoTask( lis );
                        trackInfoTask = assetTask;
                        try
                        {
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "audio" and URI "track1.mp3" open
                            // "audio/track1.mp3"; with a null or empty folder the URI is opened as
                            // is.
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ( (folder != null) && !"".equals(folder) )
                                filename = folder + "/" + filename;
                            assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd(filename) } );
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if ( handler != null )
                            {
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run( )
                                    {
                                        showTrackInfo( item, TrackMetadata2.empty() );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask( lis );
                        trackInfoTask = fileTask;
                        fileTask.execute( new String[]{ item.uri } );
                    }

                }
            }
            else
            {
                // With no pending item the progress dialog is removed and an error toast is shown,
                // posted through the handler so it runs after this preparation finishes.
                if ( handler != null )
                {
                    handler.post( new Runnable()
                        {
                            // Show error message.
                            @Override
                            public void run( )
                            {
                                removeDialog( CHECK_TRACK_INFO );
                                Toast.makeText(
                                    Audio193306.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).
                                show();
                            }
                        } );
                }
                Analytics.logDetail( getActivityType(), "Show Track Info", "Error (AudioItem null)" );
            }
        }
    } // onPrepareDialog()

    /**
     * Builds the two dialogs once; later showDialog calls reuse them through onPrepareDialog until
     * removeDialog discards them. Closing the info dialog by OK or cancel clears showingTrackInfo
     * so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(
            int id
    )
    {
        Dialog                   result;

        switch (id)
        {
            case SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from( this );
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
                result = new AlertDialog.Builder( this ).
                    setTitle( R.string.track_info_dialog_title ).
                    setView( trackInfoView ).
                    setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(
                               final DialogInterface dlg,
                               final int             whichButton
                               )
                           {
                               showingTrackInfo = false;
                           }
                       } ).
                    setOnCancelListener( new DialogInterface.OnCancelListener()
                       {
                           @Override
                           public void onCancel( DialogInterface dialog )
                           {
                               showingTrackInfo = false;
                           }
                       } ).
                    create();
                break;

            case CHECK_TRACK_INFO:
            {
                ProgressDialog p = new ProgressDialog( this );
                result = p;
                p.setMessage( getString(R.string.getting_track_info) );
                p.setIndeterminate( true );
                p.setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        // Cancelling the progress dialog cancels the lookup and clears the pending
                        // item so a late result is not shown; if no task is set the dialog is only
                        // cancelled.
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            if ( trackInfoTask != null )
                            {
                                trackInfoTask.cancel( true );
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog( CHECK_TRACK_INFO );
                            }
                        }
                    } );
                break;
            }

            default:
                result = super.onCreateDialog( id );
                break;
        }

        return result;
    }

    /**
     * stop records whether the item was handled here; when it is false the superclass gets a
     * chance at it. For share, the text comes first from the service's now-playing text and
     * shareable URI, then from the playlist's current item, and finally from a label for
     * currentIndex.
     */
    @Override
    public boolean onOptionsItemSelected(
        MenuItem item
    )
    {
        StringBuilder  message;
        boolean        stop;
        String         title;

        stop = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            case R.id.share:
                message = new StringBuilder();
                if ( (audioService != null) && audioService.isPrepared() )
                {
                    title = audioService.getNowPlayingText();
                    if ( (title != null) && (title.length() > 0) &&
                         !title.equals(getString(R.string.no_track)) )
                        message = message.append( getString(R.string.listening_to, title) );

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( (currentItem != null) && currentItem.hasShareableUrl() )
                    {
                        if ( message.length() > 0 )
                            message.append( " " );
                        message.append( currentItem.uri );
                    }
                }
                else if ( (playlist == null) || (playlist.getCurrentIndex() == -1) )
                    ;
                else
                    message.append( buildListeningToText(
                        playlist.getCurrentItem()) );
                if ( message.length() == 0 )
                    message.append( getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex)) );
                Intent i = new Intent( Intent.ACTION_SEND );
                i.setType( "text/plain" );
                i.putExtra( Intent.EXTRA_TEXT, message.toString() );
                startActivity( i );
                break;

            // The repeat choices are applied only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if ( playlist != null )
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                else
                    stop = false;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                    setRepeatMode( RepeatMode.OFF, null );
                else
                    stop = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                else
                    stop = false;
                break;

            // Refresh saves the scroll position first, so the expanded list can be scrolled back
            // to where the user was.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getString( R.string.Audio193306_activity_title );
                Analytics.trackEvent( getActivityType(), "Refresh", "Audio193306" );
                Analytics.logDetail( getActivityType(), "Refresh", null );
                break;

            // The shuffle mode is applied, but stop stays false, so the superclass also receives
            // the item.
            case R.id.shuffle_mode_off:
                setShuffleMode( ShuffleMode.SEQUENTIAL, null );
                stop = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( ShuffleMode.SHUFFLE, null );
                stop = false;
                break;

            case R.id.stop:
                if ( audioService != null )
                    startService( new Intent(audioService.getStopAction(), null, this, audioService.getClass()) );
                break;

            default:
                stop = false;
                break;
        }

        return stop || super.onOptionsItemSelected( item );
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens, so the radio marks follow changes made with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(
        Menu menu
    )
    {
        MenuItem         item;
        RepeatMode       repMode;
        ShuffleMode      shufMode;
        SubMenu          submenu;

        item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            submenu = item.getSubMenu();
            if ( submenu != null )
            {
                shufMode = getShuffleMode();

                if ( shufMode == ShuffleMode.SEQUENTIAL )
                    item = submenu.findItem( R.id.shuffle_mode_off );
                else
                    item = submenu.findItem( R.id.shuffle_mode_on );
                if ( item != null )
                    item.setChecked( true );
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            submenu = item.getSubMenu();
            if ( submenu != null )
            {
                repMode = getRepeatMode();
                switch (repMode)
                {
                    case ONE_TRACK:
                        item = submenu.findItem( R.id.repeat_mode_single );
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem( R.id.repeat_mode_all );
                        break;
                    default:
                        item = submenu.findItem( R.id.repeat_mode_off );
                        break;
                }
                if ( item != null )
                    item.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Menu group ids select the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the playlist position, which onContextItemSelected reads back. Positions
     * outside the playlist get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(
        ContextMenu    menu,
        int            groupPosition
    )
    {
        if ( (playlist != null) && playlist.isValidIndex(groupPosition) )
        {
            AudioItem item = playlist.getItem( groupPosition );
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, groupPosition, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneMenuEnabled && hasCellularPhone() )
                menu.add( 1, groupPosition, 0, R.string.audio_context_menu_ringtone );
            if ( notificationMenuEnabled )
                menu.add( 2, groupPosition, 0, R.string.audio_context_menu_notification_sound );
            if ( alarmMenuEnabled )
                menu.add( 3, groupPosition, 0, R.string.audio_context_menu_alarm_sound );

            if ( shareMenuEnabled )
                menu.add( 4, groupPosition, 0, R.string.audio_context_menu_share );
        }
    }

    /**
     * The group id selects the action and the item id is the playlist position set when the menu
     * was built. An id of -1 is passed to the superclass untouched.
     */
    @Override
    public boolean onContextItemSelected(
        final MenuItem     item
    )
    {
        AudioCacheService  acs;
        AudioItem          audioItem;
        AudioService       as;
        Intent             i = null;
        int                itemId;
        Playlist           pl;
        boolean            played = false;
        int                reqCode;
        AudioService       svc;
        boolean            sync = false;
        String             trackTitle;

        itemId = item.getItemId();

        if ( itemId == -1 )
            return super.onContextItemSelected( item );

        switch (item.getGroupId())
        {
            // Each sound type checks write-settings access first; without it the system settings
            // screen is opened, and the request resumes in onActivityResult.
            case 1:
                if ( ringtoneMenuEnabled )
                {
                    if ( canWriteSettings() )
                        handleSetAudioRequest( 1, itemId );
                    else
                        requestWriteSettingsPermission( 1, itemId );
                }
                break;

            case 2:
                if ( notificationMenuEnabled )
                {
                    if ( canWriteSettings() )
                        handleSetAudioRequest( 2, itemId );
                    else
                        requestWriteSettingsPermission( 2, itemId );
                }
                break;

            case 3:
                if ( alarmMenuEnabled )
                {
                    if ( canWriteSettings() )
                        handleSetAudioRequest( 3, itemId );
                    else
                        requestWriteSettingsPermission( 3, itemId );
                }
                break;

            case 4:
                if ( shareMenuEnabled )
                {
                    StringBuilder message = null;
                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem( itemId );
                        if ( selectedItem != null )
                        {
                            message = new StringBuilder();
                            message.append( buildListeningToText(selectedItem) );
                        }
                        else
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    if ( message != null )
                    {
                        // With a found item the builder is only empty when the item has neither
                        // title nor URI; the track label then takes their place.
                        if ( message.length() == 0 )
                            message.append( getString(
                                R.string.listening_to,
                                TrackLabels.getLabel(this, currentIndex)) );
                        i = new Intent( Intent.ACTION_SEND );
                        i.setType( "text/plain" );
                        i.putExtra( Intent.EXTRA_TEXT, message.toString() );
                        startActivity( i );
                    }
                }
                break;

            // Track info item
            case 6:
                if ( playlist != null )
                {
                    AudioItem selectedItem = playlist.getItem( itemId );
                    if ( selectedItem != null )
                    {
                        pendingTrackItem = selectedItem;
                        showDialog( CHECK_TRACK_INFO );
                    }
                }
                break;

            // Pause item
            case 16:
            {
                as = audioService;
                pl = playlist;
                // Pause, stop and reset act on the service only when it is playing this playlist
                // and the chosen row is the current track; otherwise the first two do nothing.
                if (    (as != null)
                        && (pl != null)
                        && pl.isSamePlaylist(as.getPlaylist())
                        && pl.isCurrentIndex(itemId) )
                {
                    as.startPosition = 0;
                    as.setAutoResume( false );
                    Intent svcIntent = new Intent( as.getPauseAction(), null, this, as.getClass() );
                    startService( svcIntent );
                }
            }
            break;

            // Stop item
            case 17:
            {
                as = audioService;
                pl = playlist;
                if (    (as != null)
                     && (pl != null)
                     && pl.isSamePlaylist(as.getPlaylist())
                     && pl.isCurrentIndex(itemId) )
                {
                    as.startPosition = 0;
                    as.setAutoResume( false );
                    Intent svcIntent = new Intent( as.getStopAction(), null, this, as.getClass() );
                    startService( svcIntent );
                }
            }
            break;

            // Reset item
            case 18:
            {
                // Reset clears the saved listening progress for the row; for the current track it
                // also seeks the service back to 0. The adapter is refreshed only when a progress
                // value was actually changed.
                svc = audioService;
                pl = playlist;
                acs = audioCacheService;
                sync = false;
                if ( (svc != null) && (pl != null) )
                {
                    if ( pl.isSamePlaylist(svc.getPlaylist()) && pl.isCurrentIndex(itemId) )
                    {
                        svc.startPosition = 0;
                        svc.setAutoResume( false );
                        svc.seekTo( 0 );
                        if ( acs != null )
                            acs.setItemProgress( pl.getItemUri(itemId), 0 );
                        sync = true;
                    }
                    else if ( acs != null )
                    {
                        acs.setItemProgress( pl.getItemUri(itemId), 0 );
                        sync = true;
                    }

                    if ( sync )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            // Download item and play it when done
            case 11:
            {
                // The play request is wrapped in a PendingIntent and handed to the cache service,
                // which fires it after the download. It carries the track index, playlist id,
                // manager prefix, title and a pending load intent, so the service can rebuild the
                // playlist if it has lost it. Two request codes from RequestCodes.next keep the
                // PendingIntents apart.
                if ( playlist != null )
                {
                    audioItem = playlist.getItem( itemId );
                    if ( audioItem != null )
                    {
                        if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                        {
                            Intent playIntent;
                            PendingIntent actionIntent;
                            reqCode = RequestCodes.next();
                            pl = playlist;
                            trackTitle = audioItem.title;

                            playIntent = new Intent( "com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class );
                            playIntent.putExtra( "com.solsarix.bible.luther.extra.TRACK_INDEX", itemId );
                            playIntent.putExtra( "com.solsarix.bible.luther.extra.PLAYER_TYPE", 0 );
                            if ( pl != null )
                                playIntent.putExtra( "com.solsarix.bible.luther.extra.PLAYLIST_ID", pl.id );
                            playIntent.putExtra( "com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193306_PlaylistManager.getActionPrefix() );
                            if ( (trackTitle != null) && !trackTitle.isEmpty() )
                                playIntent.putExtra( "com.solsarix.bible.luther.extra.TITLE", trackTitle );

                            Intent loadIntent = Audio193306_PlaylistManager.createLoadIntent( this, "Audio193306_playlist.json" );
                            playIntent.putExtra(
                                "com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );

                            actionIntent = PendingIntent.getService( this, reqCode, playIntent, 0 );

                            if ( actionIntent != null )
                            {
                                // A bound cache service takes the request directly; otherwise the
                                // download is started through an intent to AudioCacheService, with
                                // autoplay enabled.
                                if ( audioCacheService != null )
                                    audioCacheService.download( audioItem.uri, false, true, actionIntent );
                                else
                                {
                                    i = new Intent( "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    i.putExtra( "com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri );
                                    i.putExtra( "com.solsarix.bible.luther.extra.AUTOPLAY", true );
                                    i.putExtra( "com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", actionIntent );
                                    startService( i );
                                }
                                played = true;
                            }
                            else
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
            }
            break;

            // Download item
            case 12:
            {
                if ( playlist != null )
                {
                    audioItem = playlist.getItem( itemId );
                    if ( audioItem != null )
                    {
                        if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                        {
                            if ( audioCacheService != null )
                                audioCacheService.startDownload( audioItem.uri );
                            else
                            {
                                i = new Intent( "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                i.putExtra( "com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri );
                                i.putExtra( "com.solsarix.bible.luther.extra.AUTOPLAY", false );
                                startService( i );
                            }
                        }
                    }
                }
            }
            break;

            // Cancel download
            case 13:
            {
                // Cancelling needs the bound cache service; without it the selection is ignored.
                if ( (playlist != null) && (audioCacheService != null) )
                {
                    audioItem = playlist.getItem( itemId );
                    if ( audioItem != null )
                        audioCacheService.cancelDownload( audioItem.uri );
                }
            }
            break;

            // Delete cached file
            case 19:
            {
                if ( playlist != null )
                {
                    audioItem = playlist.getItem( itemId );
                    if ( audioItem != null )
                    {
                        // Deletion goes to the bound cache service when available, otherwise
                        // through a DELETE intent so it still happens while unbound.
                        if ( audioCacheService != null )
                            audioCacheService.deleteItem( audioItem.uri );
                        else
                        {
                            i = new Intent( "com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            i.putExtra( "com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri );
                            startService( i );
                        }
                    }
                }
            }
            break;

            // Play item
            case 14:
            case 15:
            {
                playTrack( itemId );
                played = true;
            }
            break;

            default:
                return super.onContextItemSelected( item );
        } // switch (item.getGroupId())

        // Only play actions are reported to Analytics; every handled group returns true so the
        // menu event stops here.
        if ( played )
        {
            getEventName();
            getString( R.string.Audio193306_activity_title );
            Analytics.trackEvent( getActivityType(), "Play", "Audio193306" );
        }

        return true;
    } // onContextItemSelected()

    /**
     * When the audio service connects: stores it, redraws the controls, restarts the pause
     * blinker, then makes the service and activity share one playlist and performs any pending
     * auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
            final ComponentName name,
            final IBinder       binder
            )
        {
            // The binder is cast to ServiceBinder and its serviceRef gives the service instance;
            // every later use of audioService assumes this cast holds.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (    (audioService != null)
                 && isPlaylistActive()
                 && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if (blinker != null)
                    blinker.start();
            }

            if ( (playlist != null) && (audioService != null) )
            {
                Playlist  servicePlaylist;

                // If the service has no playlist, give it this activity's playlist.
                servicePlaylist = audioService.getPlaylist();
                // A service without tracks is given this activity's list. When it already holds
                // the same playlist, the activity switches to the service's instance so index and
                // order changes made by either side are shared. A different playlist is left
                // alone.
                if ( (servicePlaylist == null) || (servicePlaylist.size() == 0) )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                }
                else if ( playlist.isSamePlaylist(servicePlaylist) )
                {
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.setPlaylist( servicePlaylist );
                }

                if ( autoPlayTrack >= 0 )
                {
                    // Auto-play starts only when the service is stopped, or paused on another
                    // playlist, so a track already playing is not restarted. The index is consumed
                    // either way.
                    if ( audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) )
                    {
                        playTrack( autoPlayTrack );
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if ( playFirstPending )
                {
                    playTrack( 0 );
                    playFirstPending = false;
                }
            }

            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected(
            final ComponentName name
            )
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
            final ComponentName name,
            final IBinder       binder
            )
        {
            // Selects the shared cache file and folds this activity's own cache file into it, so
            // records from the per-activity file are kept in one place.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCacheFile( "audio_cache.dat" );
            audioCacheService.mergeAndDelete( "Audio193306_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected(
            final ComponentName name
            )
        {
            // Called by the system when the service process is lost, not on unbindService, so
            // onStop also clears cacheServiceBound itself.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick sets the elapsed-time label to the stored visibility and then flips it, producing
     * a blink while playback is paused; resetTimeBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable()
            {
                @Override
                public void run( )
                {
                    if ( currentTimeView != null )
                    {
                        currentTimeView.setVisibility(
                            currentTimeVisible ? View.VISIBLE : View.INVISIBLE );
                        currentTimeVisible = !currentTimeVisible;
                    }
                }
                } );

    /**
     * Created during field initialisation on the UI thread, so runnables posted to it run on that
     * thread.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheTask;

    private int displayRotation = -1;

    /**
     * Updates the seek bar and elapsed time from the service, then posts itself again after 1000
     * ms as long as the service is playing; it stops on its own once playback stops or the seek
     * bar is gone. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int      newPos;
            String   tempTime;

            if ( (audioService != null) && (seekBar != null) )
            {
                newPos = audioService.getCurrentPosition();
                if ( newPos != -1 )
                {
                    seekBar.setProgress( newPos );
                    tempTime = TimeFormatter.format( newPos );
                    setCurrentTime( tempTime );
                }
                else
                {
                    seekBar.setProgress( newPos );
                    setCurrentTime( "0:00" );
                }

                if ( audioService.isPlaying() )
                    seekBar.postDelayed( progressUpdater, 1000L );
            }
        }
    };

    /**
     * SHUFFLE only changes the tint to the active color; the other cases also reset the drawable
     * to the standard shuffle icon.
     */
    private void updateShuffleIcon(
        final ShuffleMode mode
        )
    {
        ImageButton      ib;

        ib = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( ib != null )
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    ib.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                    ib.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    ib.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    ib.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                    ib.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Only ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain icon and
     * differ by tint.
     */
    private void updateRepeatIcon(
        final RepeatMode mode
        )
    {
        ImageView        iv;

        iv = (ImageView)findViewById( R.id.indicator_repeat );
        if ( iv != null )
        {
            switch (mode)
            {
                case OFF:
                    iv.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
                    iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    iv.setColorFilter( ThemeUtils.resolveColor(this, R.attr.colorPrimary) );
                    iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    iv.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * The file name is fixed, so every activity using it shares one stored shuffle and repeat
     * mode.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences( "com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * With preferences available, a missing key gives OFF, so null only results when
     * getSharedPreferences returns null. A stored value that is not a RepeatMode name makes
     * valueOf throw.
     */
    private RepeatMode loadRepeatMode()
    {
        RepeatMode       mode;
        SharedPreferences   prefs;

        mode = null;

        prefs = getAudioPreferences();
        if ( prefs != null )
            mode = RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())
                );

        return mode;
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are only consulted when
     * no preferences object could be obtained.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode       mode;

        mode = loadRepeatMode();

        if ( mode == null )
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }

        return mode;
    }

    private ShuffleMode loadShuffleMode()
    {
        ShuffleMode  mode;
        SharedPreferences   prefs;

        mode = null;

        prefs = getAudioPreferences();
        if ( prefs != null )
            mode = ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())
                );

        return mode;
    }

    /**
     * Resolved the same way as getRepeatMode: stored preference first, then the playlist, the
     * service and finally SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode  mode;

        mode = loadShuffleMode();

        if ( mode == null )
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, updates the icon, stores
     * the choice with a synchronous commit and then shows the optional toast. Choosing SEQUENTIAL
     * does not reshuffle either list.
     */
    private void setShuffleMode(
        final ShuffleMode mode,
        final String      message
        )
    {
        Playlist  servicePlaylist = null;
        SharedPreferences    prefs;
        SharedPreferences.Editor      editor;

        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist();

        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            // When the service holds the same list (per hasSameOrder), it was already shuffled above and
            // is not shuffled a second time.
            if ( mode == ShuffleMode.SHUFFLE   &&
                 ((playlist == null)           ||
                  !servicePlaylist.hasSameOrder(playlist)) )
                servicePlaylist.shuffle();
        }

        updateShuffleIcon( mode );

        prefs = getAudioPreferences();
        if ( prefs != null )
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0) )
            showToast( message );
    }

    /**
     * The service is told through setRepeatMode rather than by changing its playlist directly, and
     * the choice is stored for loadRepeatMode.
     */
    private void setRepeatMode(
            final RepeatMode mode,
            final String     message
    )
    {
        SharedPreferences   prefs;
        SharedPreferences.Editor   editor;

        if ( audioService != null )
            audioService.setRepeatMode( mode );

        if ( playlist != null )
            playlist.repeatMode = mode;

        updateRepeatIcon( mode );

        prefs = getAudioPreferences();
        if ( prefs != null )
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0) )
            showToast( message );
    }

    /**
     * Redraws the control bar from the service. With no service or another playlist it resets
     * everything to zero and the placeholder title; with a prepared track it sets the range,
     * title, position and total time and starts the one-second updater.
     */
    private void refreshPlaybackUi()
    {
        int                         tempDuration;
        String                      tempTime;
        String                      tempTrack;

        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( (audioService == null) || !isPlaylistActive() )
            {
                // No service to draw state from
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString(R.string.no_track) );
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                     adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled( true );

                if ( audioService.isPrepared() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The service's title replaces the current one only if the title view is not
                    // cached yet or the title is empty or the placeholder, so an error message or
                    // a broadcast title stays in place.
                    if ( (trackTitleView == null) || (statusText == null) ||
                         statusText.equals(getString(R.string.no_track)) )
                    {
                        tempTrack = audioService.getNowPlayingText();
                        setTrackTitle( tempTrack );
                    }

                    tempDuration = audioService.getCurrentPosition();
                    if ( tempDuration != -1 )
                    {
                        seekBar.setProgress( tempDuration );
                        tempTime = TimeFormatter.format( tempDuration );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        tempTime = "0:00";
                    }
                    setCurrentTime( tempTime );

                    tempDuration = audioService.getDuration();
                    if ( tempDuration != -1 )
                        tempTime = TimeFormatter.format( tempDuration );
                    else
                        tempTime = "0:00";
                    setTotalTime( tempTime );

                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // The listener is replaced on every call; it reads audioService each time it
                // fires, so it always uses the current service.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(
                        final SeekBar seekBar,
                        int               progress,
                        final boolean     fromUser
                        )
                    {
                        // Only user drags are handled: the service seeks only while it plays this
                        // playlist, but the elapsed-time label follows the thumb either way.
                        if ( fromUser && (audioService != null) )
                        {
                            if ( isPlaylistActive() )
                                audioService.seekTo( progress );
                            setCurrentTime( TimeFormatter.format(progress) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(
                        final SeekBar seekBar
                        )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(
                        SeekBar seekBar
                        )
                    {
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );
            }
        }
    } // refreshPlaybackUi()

    private void resetTimeBlink()
    {
        if ( (blinker != null) && (currentTimeView != null) )
        {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Shared gate for broadcasts, seeking and the next/previous buttons: true only when this
     * activity's playlist is the one the service holds.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current track; committed synchronously.
     */
    private void saveListScroll()
    {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        int index;

        if ( layoutManager != null )
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == -1 )
                index = 0;
            preferences = getPreferences( Context.MODE_PRIVATE );
            if ( preferences != null )
            {
                editor = preferences.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", index );
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the value saved by saveListScroll, defaulting to the top, and scrolls the list there.
     */
    private void restoreListScroll()
    {
        SharedPreferences   preferences;
        int                 index;

        preferences = getPreferences( Context.MODE_PRIVATE );
        if ( preferences != null )
        {
            index = preferences.getInt( "listIndex", 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( index );
        }
    }

    /**
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A
     * stream also gets its URL appended after a space. With no title the URL alone is used, or an
     * empty string. A non-empty result is wrapped in the listening_to text.
     */
    private String buildListeningToText(
        final AudioItem    item
        )
    {
        StringBuilder  builder;
        boolean        hasAlbum;
        boolean        hasArtist;
        boolean        hasTitle;
        boolean        hasYear;

        String           album;
        String           artist;
        String           text;
        String           title;
        String           year;

        builder = new StringBuilder( "" );
        if ( item != null )
        {
            title = item.title;
            hasTitle = (title != null) && (title.length() > 0);
            if ( hasTitle )
            {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
                if ( hasAlbum || hasArtist || hasYear )
                {
                    // <title> (<album>, <artist>, <year>), leaving out whatever is missing.
                    text = title + " (";
                    if ( hasAlbum )
                    {
                        text = text + album;
                        if ( hasArtist )
                            text = text + ", " + artist;
                        if ( hasYear )
                            text = text + ", " + year;
                    }
                    else if ( hasArtist )
                    {
                        text = text + artist;
                        if ( hasYear )
                            text = text + ", " + year;
                    }
                    else
                    {
                        // Only the year is left at this point. For example, title "Song" with year
                        // "1999" and nothing else becomes "Song (1999)".
                        text = text + year;
                    }
                    title = text + ")";
                }
                // The URL is only appended for items with a shareable URL; the non-empty check
                // keeps a leading space from appearing.
                if ( item.hasShareableUrl() )
                {
                    if ( title.length() > 0 )
                        title = title + " ";
                    title = title + item.uri;
                }
            }
            else
            {
                text = item.uri;
                if ( (text != null) && (text.length() > 0) )
                    title = item.uri;
                else
                    title = "";
            }
            builder.append( title );
        }

        return builder.length() > 0 ? getString( R.string.listening_to, builder.toString() ) : builder.toString();
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the UI thread through
     * handler, so it is safe to call from a task callback. Stream metadata fills the title and the
     * stream-status text; artist, album and year stay empty.
     */
    private void showTrackInfo(
        final AudioItem       item,
        final TrackMetadata2  metadata
        )
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run( )
                {
                    String  newLine;

                    removeDialog( CHECK_TRACK_INFO );

                    newLine = System.getProperty( "line.separator" );

                    if ( (metadata == null) || (metadata == TrackMetadata2.empty()) )
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A non-empty stream song title is added below the item title after a
                        // blank line; otherwise only the item title is shown.
                        trackInfoTitle =
                            (metadata.getSongTitle().length()) > 0
                                ? item.title + newLine + newLine + metadata.getSongTitle()
                                : item.title;
                        // The stream-status text lists online or offline (any non-zero status
                        // counts as online), current and unique listeners, peak and maximum
                        // listeners and the bit rate, one per line.
                        StringBuilder builder = new StringBuilder()
                            .append( getString(
                                metadata.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) )
                            .append( newLine )
                            .append( getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) )
                            .append( newLine )
                            .append( getString(R.string.metadata_peak_listeners, metadata.peakListeners) )
                            .append( newLine )
                            .append( getString(R.string.metadata_max_listeners, metadata.maxListeners) )
                            .append( newLine )
                            .append( getString(R.string.metadata_bitrate, metadata.bitrate) );
                        trackInfoShoutcast = builder.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( SHOW_TRACK_INFO );
                    Analytics.logDetail(
                        getActivityType(),
                        "Show Track Info",
                        isNewTrackInfoHtml(item.uri)
                            ? "Valid 7.html"
                            : "Invalid 7.html" );
                }
            } );
        }
    } // showTrackInfo()

    /**
     * Sets the current index, takes the item from the adapter (with no adapter nothing plays),
     * gives the playlist to the service and sends a play intent with the index. If the service is
     * not bound yet it binds, and onServiceConnected redraws the controls.
     */
    private void playTrack(
        final int    position
    )
    {
        Intent              svcIntent;

        if ( playlist != null )
            playlist.setCurrentIndex( position );

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)
            ? adapter.getItem(position)
            : null;

        if ( (item != null) && (audioService != null) )
        {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoResume( false );
            svcIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            svcIntent.putExtra( "com.solsarix.bible.luther.extra.TRACK_INDEX", position );
            startService( svcIntent );

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if ( !serviceBound )
            {
                serviceBinding = true;
                bindService( svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
            }
            else
                refreshPlaybackUi();
        }
    } // playTrack()

    /**
     * Negative positions, such as a row that is no longer attached, are ignored.
     */
    @Override
    public final void onItemClick(
        final int position
    )
    {
        if ( position < 0 )
            return;
        playTrack( position );
        getEventName();
        getString( R.string.Audio193306_activity_title );
        Analytics.trackEvent( getActivityType(), "Play", "Audio193306" );
    } // playItem()

    /**
     * Each time setter looks its label up only once and reuses it until onStop or playTrack clears
     * the cache.
     */
    private void setTotalTime(
        String time
    )
    {
        if ( totalTimeView == null )
            totalTimeView = (TextView)findViewById( R.id.time_total );
        if ( totalTimeView != null )
            totalTimeView.setText(time);
    }

    private void setCurrentTime(
        String time
    )
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView)findViewById( R.id.time_current );
        if ( currentTimeView != null )
            currentTimeView.setText(time);
    }

    /**
     * statusText is saved in the bundle and compared with the no_track placeholder elsewhere, so
     * it always holds the last title set, even when no view is found.
     */
    private void setTrackTitle(
        String title
    )
    {
        statusText = title;
        if ( trackTitleView == null )
            trackTitleView = (TextView)findViewById( R.id.track_title );
        if ( trackTitleView != null )
            trackTitleView.setText(title);
    }

    /**
     * The pause button shows only while playing this activity's playlist; exactly one of the two
     * buttons is visible after each call.
     */
    private void updatePlayPauseButtons(
        final boolean isPlaying
    )
    {
        boolean showPause = isPlaying && isPlaylistActive();

        if ( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null )
        {
            if ( showPause )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            if ( showPause )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * Play always hands this activity's playlist to the service and starts at its current index (0
     * without a playlist). Previous and next go to the service only while it plays this list;
     * otherwise they move the local cursor and refresh the rows without playing.
     */
    @Override
    public void onClick
    (
        final View  view
    )
    {
        Intent           svcIntent;

        if ( view == null )
            ;
        else
        {
            switch (view.getId())
            {
                case R.id.play:
                    if ( audioService != null )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;

                        svcIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                        svcIntent.putExtra(
                            "com.solsarix.bible.luther.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0
                        );
                        svcIntent.putExtra( "com.solsarix.bible.luther.extra.PLAYER_TYPE", 0 );
                        startService( svcIntent );

                        getEventName();
                        getString( R.string.Audio193306_activity_title );
                        Analytics.trackEvent( getActivityType(), "Play", "Audio193306" );
                    }

                    break;

                case R.id.pause:
                    if ( audioService != null )
                    {
                        svcIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( svcIntent );
                    }
                    break;

                case R.id.stop:
                    if ( audioService != null )
                    {
                        svcIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( svcIntent );
                    }
                    break;

                case R.id.prev:
                    if ( isPlaylistActive() )
                    {
                        svcIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                        startService( svcIntent );
                    }
                    else if ( playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    break;

                case R.id.next:
                    if ( isPlaylistActive() )
                    {
                        svcIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                        startService( svcIntent );
                    }
                    else if ( playlist != null )
                    {
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                             adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    break;

                case R.id.indicator_shuffle:
                    if ( getShuffleMode() == ShuffleMode.SEQUENTIAL )
                        setShuffleMode(
                            ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                            );
                    else
                        setShuffleMode(
                            ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                            );
                    break;

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                case R.id.indicator_repeat:
                    switch ( getRepeatMode() )
                    {
                        case OFF:
                            setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song )
                                );
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs )
                                );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                RepeatMode.OFF,
                                getString( R.string.repeat_is_off )
                                );
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;

            } // switch (view.getId())

        } // if (view != null)

    } // onClick()

    /**
     * A background color of -1 leaves the control bar's background unchanged; the accent color is
     * always passed on to applyThemeColors.
     */
    @Override
    protected final void applyColors(
        final int backgroundColor,
        final int accentColor
    )
    {
        LinearLayout       l;

        // Only change background color for controls layout if a user-defined
        // background color has been passed in.
        if ( backgroundColor != -1 )
        {
            layoutBackgroundColor = backgroundColor;

            l = (LinearLayout)findViewById( R.id.music_controls );
            if ( l != null )
                l.setBackgroundColor( layoutBackgroundColor );
        }

        applyThemeColors( accentColor );
    }

    private int layoutBackgroundColor;

    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors replaces both in onCreate before the icons are
     * tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Takes the active color from the toolbar theme's text color when accentColor is -1, otherwise
     * from the argument, and derives the inactive color from the theme's secondary color.
     * Transport buttons and time labels use the active color; the shuffle and repeat indicators
     * start with the inactive one.
     */
    private void applyThemeColors(
        final int accentColor
        )
    {
        ImageView      iv;
        int            themeId;
        TextView       tv;

        // -1 means: take the colors from the toolbar theme.
        if ( accentColor == -1 )
        {
            themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( themeId != 0 )
                activeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext(this, themeId) );
        }
        else
            activeColor = accentColor;
        inactiveColor = activeColor;

        themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( themeId != 0 )
            inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext(this, themeId), activeColor );

        iv = (ImageView)findViewById( R.id.play );
        if ( iv != null )
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        iv = (ImageView)findViewById( R.id.pause );
        if ( iv != null )
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        tv = (TextView)findViewById( R.id.track_title );
        if ( tv != null )
            tv.setTextColor( activeColor );

        tv = (TextView)findViewById( R.id.time_current );
        if ( tv != null )
            tv.setTextColor( activeColor );

        iv = (ImageView)findViewById( R.id.prev );
        if ( iv != null )
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        iv = (ImageView)findViewById( R.id.next );
        if ( iv != null )
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        iv = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( iv != null )
            iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

        iv = (ImageView)findViewById( R.id.indicator_repeat );
        if ( iv != null )
            iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

        tv = (TextView)findViewById( R.id.time_total );
        if ( tv != null )
            tv.setTextColor( activeColor );
    } // applyThemeColors()

    /**
     * May be the same instance as the service's playlist after onServiceConnected, so changes to
     * its index or order also affect playback.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection; serviceBinding marks a bind request in progress so
     * onStart and playTrack do not bind twice, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track index to start once both the playlist and the service are available, from the launch
     * intent or the saved state; -1 means none.
     */
    private int autoPlayTrack = -1;
}
