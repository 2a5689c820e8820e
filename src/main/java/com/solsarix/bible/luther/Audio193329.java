/*
 * Shows one audio playlist in a RecyclerView, with play, pause, previous, next, a seek bar,
 * shuffle and repeat indicators, a share action and a context menu for each track. onStart binds
 * AudioService and AudioCacheService, and onStop unbinds them; the connection callbacks fill
 * audioService and audioCacheService, which most methods null-check before use. The list is either
 * built directly from resource arrays in onCreate or obtained from Audio193329_PlaylistManager
 * through LOAD, EXPAND and SAVE intents. That manager hands playlists over through its static
 * current-playlist slot and reports back with local broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver turns the service's state, position, text and error broadcasts into control
 * updates. Repeat and shuffle modes are stored in the PREFS_FILENAME preferences and read back
 * through getRepeatMode and getShuffleMode.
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
 * Implements View.OnClickListener for the control buttons, and the item-click and context-menu
 * interfaces for PlaylistAdapter; setupList passes this activity to the adapter constructor in all
 * three roles.
 */
public class Audio193329
    extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator
{
    /**
     * Receives the result actions of SetRingtoneService. It is registered in onStart for
     * RINGTONE_SET and ERROR and unregistered in onStop, and both branches leave the screen
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action))
            {
            }//end else if
        }//end onReceive
    }//end class SetRingtoneReceiver
    /**
     * Non-null only between onStart and onStop; onStart uses null to decide that the receiver
     * still has to be created and registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    
    
    /**
     * Handles Audio193329_PlaylistManager results. A loaded or expanded list replaces the screen's
     * list but keeps the current repeat and shuffle modes. A list that could not be loaded falls
     * back to expanding from resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A saved JSON playlist was read. The list itself is not in the intent; it is taken
            // from the manager's static current-playlist slot below.
            if ("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {   
                // Work this out before the playlist field is replaced. After the swap,
                // isSamePlaylist would compare against the new list. It is true when the service has
                // no playlist at all, or is already using one equivalent to this screen's list.
                boolean wasPlaying = ((audioService != null) && 
                    (
                        (audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))
                    )
                )
                ? true : false;
                
                // The modes are read before the playlist field changes, because getRepeatMode and
                // getShuffleMode fall back to the playlist's own fields when no preferences are
                // available.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // A null result leaves the current list, the adapter and the service untouched;
                // only the non-null path below changes anything.
                Playlist newPlaylist = Audio193329_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    
                    // If the service already holds an equivalent list, migratePlaylist moves the
                    // new list's current index to the track being played and then gives the list
                    // to the service.
                    migratePlaylist(playlist);
                    
                    // Sets or updates the adapter, restores the saved scroll position and may
                    // start a requested autoplay.
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the list back to Audio193329_playlist.json; savePlaylistToFile first
                    // puts this object into the manager's static slot.
                    savePlaylistToFile();
                    
                    // This also covers a service that had no list at all. In that case
                    // migratePlaylist still hands over the list, but here its startPosition is
                    // also reset to 0.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Re-reads duration, position and title from the service, now judged against
                    // the new playlist object.
                    refreshControls();
                    
                    // If it's playing and paused, start the title blinking
                    if ((audioService != null) && (isThisPlaylistPlaying()) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startTitleBlink();
                    }
                }//end if
            }//end if
            else if ("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays; the
                // result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
                expandPlaylist();
            }//end else if
            else if ("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check as in the loaded case, evaluated while the playlist field still holds
                // the old list.
                boolean wasPlaying = ((audioService != null) &&
                    (
                        (audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))
                    )
                )
                ? true : false;
                
                // Modes are captured first for the same reason as in the loaded case, so an
                // expansion does not reset the user's repeat or shuffle choice.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio193329_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    
                    // Keeps the service on the track it is playing if it already plays an
                    // equivalent list.
                    migratePlaylist(playlist);
                    
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // Unlike the loaded case, this branch does not save and does not call
                    // refreshControls; expandPlaylist already asked the manager to save after
                    // expanding.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }//end if
                
                // Runs even when no new list arrived, so the spinner started by expandPlaylist is
                // stopped on every PLAYLIST_EXPANDED broadcast.
                stopRefreshAnimation();
            }//end else if
            else if ("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }//end else if
            else if ("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum constant name. valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant; a
                // missing extra is skipped by the null check.
                String statusString = intent.getStringExtra(
                    "com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.
                        valueOf(statusString);
                    switch (status)
                    {
                        // Only an expansion failure needs UI work here, namely stopping the
                        // refresh spinner. Any other status is ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }//end switch
                }//end if
            }//end else if
        }//end onReceive
    }//end class PlaylistManagerReceiver
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    
    /**
     * Declared but not registered in the methods shown; its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }//end onReceive
    }//end class AudioCacheServiceReceiver
    
    
    // Receives the state broadcasts of the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every branch depends on the bound service playing this screen's list, which the early
         * return below checks first.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Broadcasts about another playlist are dropped, so another screen's playback leaves
            // these controls alone. While unbound, audioService is null and every broadcast is
            // dropped.
            if (!isThisPlaylistPlaying())
                return;
            
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // null or an unknown name.
                String stateString = intent.getStringExtra(
                    "com.solsarix.bible.luther.extra.STATE");
                int playerType = intent.getIntExtra(
                    "com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // A new track is loading: its title is shown, the pause button appears and the
                    // elapsed time restarts at 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        
                        break;
                        
                    // Stopped clears progress, shows play and ends blinking. The title is blanked
                    // unless it already reads no_track, so a no_track label survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        if ((statusText != null) && (!statusText.equals(getString(
                            R.string.no_track))))
                            setTrackTitleText("");
                        break;
                        
                    case Playing:
                        // refreshControls reads the duration, sets the seek bar maximum and
                        // schedules progressRunnable, which then updates the bar once a second
                        // while playing.
                        refreshControls();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                        
                    // Paused shows the play button and starts blinking the elapsed-time view
                    // through blinkTimer.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTitleBlink();
                        break;
                        
                    default:
                        break;
                }//end switch
                
                
                // Force the list to redraw the item states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The redraw follows every state change so each row re-reads its playing, paused
                // or stopped mark from the adapter.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                
            }//end if
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is null after onStop until refreshControls looks it up again, so
                // positions arriving in between are dropped.
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshControls sets from audioService.getDuration(); 0 is used when the
                    // extra is absent.
                    int seekPosition = intent.getIntExtra(
                        "com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                }//end if
            }//end else if
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The text to show while a track is playing, supplied by the service.
                String nowPlayingText = intent.getStringExtra(
                    "com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                
                // An empty or missing text becomes no_track. Example: while the service is stopped
                // and the title shows an error message, a non-empty text blanks the title instead,
                // matching the Stopped case.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) &&
                    (!statusText.equals(getString(R.string.no_track))))
                    nowPlayingText = "";
                
                setTrackTitleText(nowPlayingText);
            }//end else if
            else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
            {
            }//end else if
            else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title text; a broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra(
                    "com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }//end else if
        }//end onReceive
    }//end class AudioServiceReceiver
    /**
     * Non-null only between onStart and onStop, which create, register and unregister it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    
    /** Brings the cache states of the playlist items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        
        /**
         * Runs off the UI thread and returns a Boolean that is true when any cache entry was
         * changed, so onPostExecute knows to redraw. It reads playlist and both services through
         * owner, so owner must be assigned before execute is called.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updatedUI = false;
            
            // With no list or no bound cache service there is nothing to compare, and false means
            // no redraw.
            if ((owner.playlist == null) || (owner.audioCacheService == null))
            {
                return updatedUI;
            }
            
            // With caching disabled, every existence check below is false, so each item marked
            // downloaded loses that mark.
            boolean checkFiles = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            
            // The bound branch also knows the current track and can correct the playing states;
            // the else branch below only checks files.
            if (owner.audioService != null)
            {
                // True only when the service plays a list equivalent to this screen's list; the
                // play-state fixes below depend on it.
                boolean currentPlaylist = owner.playlist.isSamePlaylist(
                    owner.audioService.getPlaylist());
                // If another playlist is playing, an empty item stands in for the current track
                // instead of null, so isSameAs() is never handed a null.
                AudioItem trackItem = (currentPlaylist) ?
                    owner.audioService.getCurrentItem() :
                    AudioItem.empty();
                // The size is read once; if the list changed size during the run, the null check
                // on getItem is the only guard.
                int trackCount = owner.playlist.size();
                for (int index = 0; index < trackCount; ++index)
                {
                    // onStop cancels the task, and this check ends the loop at the next item
                    // instead of finishing the whole list.
                    if (isCancelled())
                        break;
                    
                    AudioItem item = owner.playlist.getItem(index);
                    if (item != null)
                    {
                        String url = item.uri;
                        // isSameAs decides which row is the service's current track; when another
                        // list plays, the comparison is against AudioItem.empty().
                        boolean isCurrentItem = item.isSameAs(trackItem);
                        // Items the cache service has no entry for keep no cache state, and only
                        // the play-state step further down can apply to them.
                        if (owner.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(
                                url);
                            
                            // If it's supposed to be downloaded, make sure
                            // it still exists
                            if (cacheItem.downloaded == true)
                            {
                                // A download counts only when caching is on, a non-empty file name
                                // is recorded and the path from getItemPath(fileName) exists on
                                // disk.
                                boolean exists = ((checkFiles) &&
                                    (owner.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(owner.audioCacheService.getItemPath(
                                    cacheItem.fileName)).exists()));
                                
                                // The file is gone or caching is off, so the item stops being
                                // shown as downloaded and a redraw is requested.
                                if (exists == false)
                                {
                                    owner.audioCacheService.setItemDownloaded(url,
                                        false);
                                    updatedUI = true;
                                }
                            }
                            else // Make sure it's not marked as downloaded
                            {
                                // The state says DOWNLOADED while the flag says not downloaded. If
                                // the file is present the flag is set; otherwise the state falls
                                // back to NONE. Both outcomes need a redraw.
                                if (cacheItem.state == CacheItem.CacheState.
                                    DOWNLOADED)
                                {
                                    boolean exists = ((checkFiles) &&
                                        (owner.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(owner.audioCacheService.
                                        getItemPath(
                                        cacheItem.fileName)).exists()));
                                    
                                    if (exists)
                                        owner.audioCacheService.setItemDownloaded(
                                            url, true);
                                    else
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    updatedUI = true;
                                } //end if
                            }
                            
                            
                            // The state is read from the cacheItem object fetched before the
                            // updates above; both decisions below use this value.
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // See if it's supposed to start a download
                            if ((autoDownload) &&
                                (cacheItemState == CacheItem.CacheState.QUEUED))
                            {
                                // Queued items start downloading only when they are downloadable
                                // and not a live stream; starting a download does not set
                                // updatedUI.
                                if ((item.isDownloadable()) && (item.type.isLiveStream() == false))
                                {
                                    owner.audioCacheService.startDownload(item.uri);
                                }//end if
                            }//end if
                            // Mark playing and streaming items as stopped if the
                            // playlist is no longer the current playback list
                            // or the item is no longer the current track
                            else if (((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                (cacheItemState == CacheItem.CacheState.STREAMING)) &&
                                ((currentPlaylist == false) ||
                                    (isCurrentItem == false)))
                            {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track, or belongs to a list the service isn't
                                // playing, is reset to STOPPED.
                                owner.audioCacheService.setItemState(url,
                                    CacheItem.CacheState.STOPPED);
                                updatedUI = true;
                            }
                        }//end if
                        
                        // The current track's state mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves the
                        // row's state as it is.
                        if ((currentPlaylist) && (isCurrentItem))
                        {
                            // isStreaming picks STREAMING over PLAYING, so the row can tell a
                            // stream from a cached or local file.
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    owner.audioCacheService.setItemState(url,
                                    CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setItemState(url,
                                    CacheItem.CacheState.PLAYING);
                                updatedUI = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setItemState(url,
                                    CacheItem.CacheState.PAUSED);
                                updatedUI = true;
                            }
                        }//end if
                        
                    }//end if
                }//end for item
            }//end if
            else // service isn't bound
            {
                // Unbound service: without a current track to compare, only the file checks for
                // downloaded items are repeated.
                int trackCount = owner.playlist.size();
                for (int index = 0; index < trackCount; ++index)
                {
                    if (isCancelled())
                        break;
                    
                    AudioItem item = owner.playlist.getItem(index);
                    if (item != null)
                    {
                        String url = item.uri;
                        if (owner.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(
                                url);
                            
                            // If it's supposed to be downloaded, make sure
                            // it still exists
                            if (cacheItem.downloaded == true)
                            {
                                // Same test as in the bound branch: caching enabled, a non-empty
                                // file name, and the file found at getItemPath.
                                boolean exists = ((checkFiles) &&
                                    (owner.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(owner.audioCacheService.getItemPath(
                                    cacheItem.fileName)).exists()));
                                    
                                if (exists == false)
                                {
                                    owner.audioCacheService.setItemDownloaded(url,
                                        false);
                                    updatedUI = true;
                                }//end if
                            }//end if
                            else // Make sure the downloaded file hasn't been
                                // deleted
                            if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED)
                            {
                                // The state says DOWNLOADED without the flag: the flag is set if
                                // the file exists, otherwise the state returns to NONE.
                                boolean exists = ((checkFiles) &&
                                    (owner.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(owner.audioCacheService.getItemPath(
                                    cacheItem.fileName)).exists()));
                                
                                if (exists)
                                    owner.audioCacheService.setItemDownloaded(
                                        url, true);
                                else
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                
                                updatedUI = true;
                            }//end else if
                        }//end if
                    }//end if
                }//end for index
            }//end else
            
            
            // Autoboxed to Boolean, which onPostExecute casts back.
            return updatedUI;
        } //end doInBackground
        
        @Override
        protected final void onCancelled()
        {
        }//end onCancelled
        
        /**
         * Runs on the UI thread with the Boolean from doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updatedUI = (Boolean) result;
            
            // A task cancelled after its work finished skips the redraw.
            if (isCancelled() != true)
            {
                // The redraw is skipped when nothing changed or the list view does not exist.
                if ((updatedUI) && (owner.recyclerView != null))
                {
                    // Force the list to redraw the item states
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }//end if
            }//end if
            
        } //end onPostExecute
        
        /**
         * Left empty, so the owner field has to be assigned before execute.
         */
        CacheSyncTask() { }//end CacheSyncTask
        
        /**
         * The activity whose playlist, services and list view the task reads and updates.
         */
        Audio193329 owner;
    }//end class CacheSyncTask
    
    
    /** Shows the refresh progress on the refresh menu item. */
    private void startRefreshAnimation()
    {
        // Without the menu item, start it once the menu is ready
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view is how progress is shown on it; it
            // collapses again in stopRefreshAnimation.
            MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared because the animation is now running. Without a menu item the flag is set
            // instead, and onCreateOptionsMenu calls back here once the item exists.
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }//end startRefreshAnimation
    
    
    /**
     * Collapses the refresh item's action view and clears refreshInProgress, so a menu created
     * later does not start the animation again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }//end stopRefreshAnimation
    
    
    /**
     * Rebuilds the control strip from the service. When the service plays this list, seeking is
     * enabled and the position, duration and title are shown, with progress polling started if it
     * is playing. Otherwise all controls return to zero and the no_track title. The seek bar is
     * looked up on each call because onStop clears it.
     */
    private void refreshControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // audioService must be non-null and playing an equivalent list; everything else falls
            // to the reset branch at the bottom.
            if ((audioService != null) && (isThisPlaylistPlaying()))
            {
                seekBar.setEnabled(true);
                // Until the track is prepared there is no duration, so the bar stays at 0 and the
                // time texts keep their values.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view isn't cached, no text
                    // is stored or the text reads no_track. playTrack clears trackTitleView to
                    // force this, while an error message or blank set by the receivers is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track))))
                        setTrackTitleText(audioService.getNowPlayingText());
                    
                    int seekPosition = audioService.getCurrentPosition();
                    String time = "0:00";
                    // -1 from getCurrentPosition means no position is known, so the bar goes to 0
                    // and the text stays 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        time = TimeFormatter.format(seekPosition);
                    }//end if
                    else
                        seekBar.setProgress(0);
                    
                    setCurrentTimeText(time);
                    
                    int totalTime = audioService.getDuration();
                    // A duration of -1 is shown as 0:00 instead of being formatted.
                    time = (totalTime == -1 ? "0:00" :
                        TimeFormatter.format(totalTime));
                    setTotalTimeText(time);
                    
                    // Starts the one-second polling in progressRunnable, which keeps reposting
                    // itself while the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }//end if
                else
                    seekBar.setProgress(0);
                
                // A new listener replaces the old one on each call. Only user drags act: the
                // service seeks only while it plays this list, but the elapsed-time text follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isThisPlaylistPlaying())
                                    audioService.seekTo(progress);
                                String time = TimeFormatter.format(progress);
                                setCurrentTimeText(time);
                            }//end if
                        }//end if
                    }//end onProgressChanged
                    
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }//end onStartTrackingTouch
                    
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }//end onStopTrackingTouch
                    
                });//end OnSeekBarChangeListener
                
                
                // audioService is non-null here because the enclosing condition checked it.
                updatePlayPauseVisibility(audioService.isPlaying());
            }//end if
            else // Service == null or isn't this playlist playing
            {
                // The service is unbound or plays another list, so the controls reset to zero, the
                // no_track title is shown and the rows redraw without a current-track mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                
                // Force the list to redraw the item states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                
            }//end else
        }//end if
    }//end refreshControls
    
    
    /**
     * The list is passed to the manager through its static slot, set here before the SAVE intent
     * is sent; the intent itself carries only the file name.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193329.PlaylistManager.action.SAVE",
            null, this, Audio193329_PlaylistManager.class);
        
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
            "Audio193329_playlist.json");
        Audio193329_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }//end savePlaylistToFile;
    
    
    
    /**
     * Stopping may leave the view on an invisible phase, so it is forced visible. The timer is
     * only stopped once currentTimeView has been looked up.
     */
    private void stopTitleBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            
            // Make sure it's set visible
            currentTimeView.setVisibility(View.VISIBLE);
        }//end if
    }//end stopTitleBlink
    
    
    /**
     * Each tick of blinkTimer runs the runnable in the blinkTimer field, which toggles the
     * elapsed-time view between visible and invisible.
     */
    private void startTitleBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }//end startTitleBlink
    
    
    /**
     * Looks up the seek bar if onStop cleared it, so a Stopped broadcast can reset the bar even
     * before refreshControls has run again.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }//end resetProgress
    
    
    /**
     * Builds the share text for one item. For example, title "T", artist "A", year "Y" with a
     * shareable URL gives listening_to of "T (A, Y) <url>". With no title, only the URL is used. A
     * null item yields an empty string.
     */
    private String describeItem(AudioItem item)
    {
        // An empty result is returned unchanged at the end, so callers can tell that there was
        // nothing to describe and substitute their own text.
        String message = "";
        
        // Items with a title build "title (details) url"; items without a title fall back to the
        // bare uri in the else branch.
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            message = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            
            boolean bHaveArtist = ((artist != null) && (artist.length() > 0));
            boolean bHaveAlbum = ((album != null) && (album.length() > 0));
            boolean bHaveYear = ((year != null) && (year.length() > 0));
            // Parentheses appear only when at least one of artist, album and year is non-empty.
            // Example: only the year "Y" gives "T (Y)", and artist "A" with album "B" gives "T (A,
            // B)".
            if ((bHaveArtist) || (bHaveAlbum) || (bHaveYear))
            {
                message += " (";
                
                // Artist, Album, Year (artist, album, year)
                if (bHaveArtist)
                {
                    message += artist;
                    if (bHaveAlbum)
                        message += ", " + album;
                    if (bHaveYear)
                        message += ", " + year;
                }//end if
                else // No artist
                {
                    // Album, Year (album, year)
                    if (bHaveAlbum)
                    {
                        message += album;
                        if (bHaveYear)
                            message += ", " + year;
                    }//end if
                    // Year (year)
                    else if (bHaveYear)
                    {
                        message += year;
                    }//end else
                    
                }//end else
                
                message += ")";
            }//end if
            
            // hasShareableUrl decides whether the uri is appended after a space; the title-less
            // branch uses the uri without this check.
            if (item.hasShareableUrl())
            {
                if (message.length() > 0)
                    message += " ";
                message += item.uri;
            }//end if
        }//end if
        else if ((item != null) && (item.uri != null) &&
            (item.uri.length() > 0))
        {
            // With no title, the uri alone is used, as long as it is not empty.
            message = item.uri;
        }//end else if
        
        // Non-empty text is wrapped in the listening_to format string. Example: "T (A)" becomes
        // listening_to with "T (A)" as its argument.
        message = message.length() > 0 ? getString(R.string.listening_to, message) : message;
        
        return message;
    }//end describeItem
    
    
    
    /**
     * A background color of -1 keeps the layout's background. The secondary text color, which may
     * also be -1, is passed on to applyThemeColors.
     */
    @Override
    protected final void applyColors(int backgroundColor,
        int secondaryTextColor)
    {
        // The color is stored in the backgroundColor field as well as applied to the
        // music_controls layout.
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;
            
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.backgroundColor);
        }//end if
        
        applyThemeColors(secondaryTextColor);
    }//end applyColors
    
    
    /**
     * Asks the manager to read Audio193329_playlist.json, passing the given maximum file age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, or as ERROR.
     */
    private void loadPlaylist(long fileAgeMilliseconds)
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193329.PlaylistManager.action.LOAD", null, this,
            Audio193329_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193329_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
                fileAgeMilliseconds);
        startService(intent);
    }//end loadPlaylist
    
    
    /**
     * Creates a context menu for the adapter position
     *
     * @param menu      The context menu to add options to
     * @param position  The adapter position for the context menu
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the list add nothing to the menu, so no header and no options are
        // shown.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem audioItem = playlist.getItem(position);
            
            if (audioItem != null)
            {
                // Add the track description option
                menu.setHeaderTitle(audioItem.title);
                // The menu item id carries the adapter position so that onContextItemSelected can
                // find the track, while the group id selects the action.
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
            }//end if
            else // audioItem is null
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }//end else
            
            // Add the options available on this device
            if ((ringtoneAllowed) && (hasTelephony()))
            {
                // Ringtones need telephony as well; hasTelephony also answers true when no
                // TelephonyManager can be obtained.
                menu.add(GROUP_RINGTONE, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }//end if
            if (notificationAllowed)
            {
                menu.add(GROUP_NOTIFICATION, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }//end if
            if (alarmAllowed)
            {
                menu.add(GROUP_ALARM, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }//end if
            if (shareAllowed)
            {
                menu.add(GROUP_SHARE, position, Menu.NONE,
                    R.string.audio_context_menu_share);
            }//end if
            
        }//end if
    }//end onCreateItemContextMenu
    
    
    /**
     * Uses the activity-private preferences from getPreferences, not the PREFS_FILENAME file that
     * holds the modes. Without a saved index the list scrolls to position 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolling to an index past the end of a shorter, reloaded list is left to the layout
            // manager.
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }//end if
    }//end restoreListPosition
    
    
    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index. It runs from onPause and before a refresh, so setupList can restore the row
     * afterwards.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when a single tall row fills the
            // screen, so 0 is stored instead.
            if (listIndex == -1)
                listIndex = 0;
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    
                    // Save the player state
                    if (playlist != null)
                    {
                        // The player state is stored by enum constant name.
                        editor.putString(PLAYER_STATE_KEY,
                            playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY,
                            playlist.getCurrentIndex());
                    }//end if
                    
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }//end if
            }//end if
        }//end if
    }//end saveListPosition
    
    
    /**
     * Uses isSamePlaylist rather than identity, so a reloaded copy of the same list still counts
     * as playing.
     */
    private boolean isThisPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }//end isThisPlaylistPlaying
    
    
    /**
     * Checks if the app may write the system settings.
     *
     * @return True except for Android versions
     * >= Marshmallow without the WRITE_SETTINGS permission.
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; older versions don't have this runtime
        // check, so true is returned.
        boolean allowed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true;
        return allowed;
    }//end canWriteSettings
    
    
    
    /**
     * Builds a playlist from name, modes and id only, puts it in the manager's static slot, and
     * asks the manager to fill it from the four resource arrays. The manager saves the result to
     * the JSON file afterwards, and PLAYLIST_EXPANDED or ERROR comes back to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193329.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio193329_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        
        builder.name = "Audio193329/playlist_54";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is this class's name, the same id that onCreate gives the list it builds
        // directly.
        builder.id = getClass().getName();
        
        Audio193329_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio193329_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio193329_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio193329_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193329_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
            "Audio193329_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED branch of the receiver does not save
        // the list itself.
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
        startRefreshAnimation();
    }//end expandPlaylist
    
    
    /** Hands the loaded playlist to the service, keeping the track that is playing. */
    private void migratePlaylist(Playlist from)
    {
        // Without a bound service, or without a list to migrate, this does nothing.
        if ((audioService != null) && (from != null))
        {
            // With no list in the service, the index adjustment is skipped and the new list is
            // handed over as it is.
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                
                // If it's currently playing the same list, no need to migrate
                if (!current.isIdentical(playlist))
                {
                    // If it's not from an equivalent playlist, don't migrate
                    if (!current.isSamePlaylist(from))
                        return;
                    
                    // The index the service's list holds as current; -1 means none is selected.
                    int index = current.getCurrentIndex();
                    
                    // If set to play a different track,
                    // switch to the one that's playing
                    if ((index == -1) ||
                        (!AudioItem.areSame(current.getItem(index),
                            audioService.getCurrentItem())))
                    {
                        // Finds the playing item in the new list, first with indexOf and then, if
                        // that gives -1, by its uri.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = from.indexOf(currentItem);
                            
                            // If the item isn't the same, look it up by URL
                            if (index == -1)
                                index = from.indexOfUri(currentItem.uri);
                        }
                        else // No current item
                            index = -1;
                    }
                    // An index that is still -1 or out of range leaves the new list's own current
                    // index unchanged.
                    if (from.isValidIndex(index))
                        from.setCurrentIndex(index);
                }
                // Copies the service's playback state into the list, so saveListPosition stores a
                // state that matches playback.
                from.playerState = audioService.getState();
            } // end if current != null
            // Reached when the service had no list or an equivalent one; a different list in the
            // service returned earlier without replacing it.
            audioService.setPlaylist(from);
            audioService.startPosition = 0;
        } // end if audioService != null && from != null
    }//end migratePlaylist
    
    
    /**
     * Creates the adapter on the first call and only swaps its playlist on later calls, then
     * restores the scroll position. After that it handles autoplay: a requested track in
     * autoPlayTrack takes precedence over the autoPlayPending request for the first track.
     */
    private void setupList()
    {
        if (recyclerView == null)
            return;
        
        // The adapter receives this activity as context, click listener and context-menu creator.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Audio193329.this,
                    Audio193329.this, Audio193329.this, playlist,
                    R.layout.audio_list_row_audio193329));
        }//end if
        else // Already set up
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }//end if
        
        // Restore the position if it was saved before
        restoreListPosition();
        
        // See if it needs to autoplay the selected track or the first track
        if ((playlist != null) && (audioService != null))
        {
            // An index of 0 or more came from the launching intent or the saved state.
            if (autoPlayTrack >= 0)
            {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean serviceIsStopped = audioService.isStopped();
                // Autoplay happens only when the service is stopped, or paused on another list; a
                // paused track from this list is left for the user to resume.
                if ((serviceIsStopped) ||
                            ((audioService.isPaused()) && (!currentPlaylist)))
                {
                    playTrack(autoPlayTrack);
                }//end if
                // Consumed even when nothing was played, so a later setupList, for example after a
                // reload broadcast, does not start it again.
                autoPlayTrack = -1;
            }//end if
            else // Autoplay the first track
            {
                // Returning here skips the reset below, which changes nothing because the flag is
                // already false.
                if (!autoPlayPending)
                    return;
                
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean serviceIsStopped = audioService.isStopped();
                if ((serviceIsStopped) ||
                        ((audioService.isPaused()) && (!currentPlaylist)))
                {
                    playTrack(0);
                }//end if
            }//end else
            autoPlayPending = false;
        }//end if
        
    }//end setupList
    
    
    /**
     * The PREFS_FILENAME preferences, which hold REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
            Context.MODE_PRIVATE);
        return prefs;
    }//end getPrefs
    
    
    
    /**
     * The stored preference decides the mode. The playlist, the service and the OFF default are
     * reached only when loadRepeatMode returns null, which happens only if getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }//end if
        
        return mode;
    }//end getRepeatMode
    
    
    /**
     * Same order as getRepeatMode: preference first, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }//end if
        
        return mode;
    }//end getShuffleMode
    
    
    /**
     * A missing key gives OFF, so before the first change the mode is OFF rather than the
     * playlist's own mode.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String s = prefs.getString(REPEAT_MODE_KEY,
                Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored text is not a RepeatMode constant name.
            mode = Playlist.RepeatMode.valueOf(s);
        }//end if
        
        return mode;
    }//end loadRepeatMode
    
    
    /**
     * A missing key gives SEQUENTIAL, and valueOf throws on a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String s = prefs.getString(PLAYLIST_MODE_KEY,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }//end if
        
        return mode;
    }//end loadShuffleMode 
    
    
    /**
     * Evaluates to "audio_event": "Audio" lowercased followed by "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }//end getEventName()
    
    
    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state gives false, so
     * setItemAsSound refuses.
     */
    private static boolean isStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(storageState));
    }//end isStorageMounted
    
    
    /**
     * Maps one of the three RingtoneManager types to its display name for toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType)
        {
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
                throw (new IllegalArgumentException("Invalid type: " +
                    String.valueOf(soundType)));
        }//end switch
        
        return getString(resId);
    }//end getSoundTypeName
    
    
    /**
     * May be called from a metadata listener's thread, so the UI work is posted to handler, which
     * was created on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info)
    {
        // Clearing these first marks the lookup as finished: the progress dialog's cancel listener
        // then does nothing, and onSaveInstanceState no longer saves the item.
        trackInfoTask = null;
        pendingTrackItem = null;
        
        // Show the track info in the UI thread
        if (handler != null)
        {
            // The dialog fields are written inside the posted runnable, so the title, stream text
            // and description only change on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // removeDialog also discards the cached progress dialog, so the next
                    // showDialog(PROGRESS_DIALOG_ID) creates and prepares it anew.
                    removeDialog(PROGRESS_DIALOG_ID);
                    
                    String shoutcastInfo = "";
                    
                    // Compared by reference with empty(), the marker used when a stream was not
                    // queried at all.
                    if ((info != null) && (info != TrackMetadata2.empty()))
                    {
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line. Example: "Station", two line separators, then "Song".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                            item.title + lineBreak + lineBreak + info.getSongTitle() :
                            item.title;
                        
                        // A non-zero status shows as online.
                        int statusId = (info.status != 0) ? R.string.metadata_status_online :
                            R.string.metadata_status_offline;
                        
                        // One line each for status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each formatted from its string resource.
                        shoutcastInfo = getString(statusId) + lineBreak +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineBreak +
                            getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineBreak +
                            getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineBreak +
                            getString(R.string.metadata_bitrate,
                                info.bitrate);
                        
                    }//end if
                    else // info is null or empty
                    {
                        trackInfoTitle = item.title;
                    }//end else
                    
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream metadata carries no artist, album or year, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills the dialog views from the fields set above before the
                    // dialog appears.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // Records whether the URL differs from lastBad7Html, the last stream whose
                    // page failed or was missing.
                    Analytics.logDetail(getActivityType(), "Show Track Info",
                        (isNewHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html");
                }//end run
            });//end handler.post
        }//end if
    }//end showTrackInfo
    
    
    /**
     * Selects the index in the playlist, hands the list to the service and sends the play action
     * with the index through startService. If the service is not bound yet, it binds with the same
     * intent; otherwise it refreshes the controls immediately.
     */
    private void playTrack(int index)
    {
        // Set before the adapter lookup, so the index changes even when no item or service is
        // available.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        
        // Get the selected item
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A missing adapter or item turns the rest of the call into a no-op.
        AudioItem item = (adapter != null) ? adapter.getItem(index) :
            null;
        
        // The service needs both a track and a binding; without a bound service nothing is played
        // here.
        if ((item != null) && (audioService != null))
        {
            // Play it
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            
            // Make sure the service is running
            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, Audio193329.this, audioService.getClass());
            playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
            startService(playIntent);
            
            // Clear the loaded text so it will be reset when the
            // playing one is set up
            trackTitleView = null;
            // bindRequested is set before binding so onStart does not bind a second time and
            // onStop knows to unbind.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            }//end if
            else
            {
                refreshControls();
            }//end else
            
        }//end if
        
    }//end playTrack
    
    
    /**
     * Shows exactly one of the two buttons. Pause is shown only when bPlaying is true and the
     * service plays this list. Example: a Playing broadcast for this list hides play, while
     * bPlaying with another list playing keeps play visible.
     */
    private void updatePlayPauseVisibility(boolean bPlaying)
    {
        // True only when playback is active for this screen's list; any other combination shows
        // the play button.
        boolean bHideAll = ((bPlaying) && (isThisPlaylistPlaying()));
        
        // Get the buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
        {
            if (bHideAll)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }//end if
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (bHideAll)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }//end if
        
    }//end updatePlayPauseVisibility
    
    
    
    /**
     * True for a non-null URL that differs from lastBad7Html. While lastBad7Html is null, every
     * non-null URL passes.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && (!html.equals(lastBad7Html)));
    }//end isNewHtml
    
    
    /**
     * Stores the request and track in the pending fields that onRequestPermissionsResult reads.
     * With storage permission already granted, the sound is set immediately; otherwise permission
     * is requested, after an explanation dialog when the system recommends one. requestCode is one
     * of the ringtone, notification or alarm group constants and doubles as the permission request
     * code.
     */
    private void checkStoragePermission(int requestCode, int trackIndex)
    {
        // Save the request and track positions
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackIndex;
        
        // Writing a ringtone needs WRITE_EXTERNAL_STORAGE in addition to the write-settings right
        // checked before this call.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                        int which)
                    {
                        // Only OK continues to the permission request; Cancel clears the pending
                        // request.
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio193329.this,
                                    new String[] { android.Manifest.permission.
                                    WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                        }//end switch
                    }//end onClick
                };//end clickListener
                
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.
                    OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }//end onCancel
                };//end cancelListener
                
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  clickListener, cancelListener);
                
            }//end if
            else // No explanation needed
            {
                // Request the permission; the result will be handled in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }//end else
        }//end if
        else // Have the permission already
        {
            // Permission is already held, so the group constant directly selects the
            // RingtoneManager type.
            switch (requestCode)
            {
                case GROUP_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }//end switch
            
            // Cleared because the request is complete; the asynchronous paths clear these values
            // in onRequestPermissionsResult or in the dialog listeners.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }//end else
        
    }//end checkStoragePermission
    
    
    /**
     * Both buttons share clickListener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(
            this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).create().show();
    }//end showConfirmDialog
    
    
    /**
     * Explains the need and, on OK, opens the system screen for changing system settings.
     * onActivityResult with REQUEST_CODE_WRITE_SETTINGS_PERMISSION then continues with
     * checkStoragePermission if the right was granted.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        // Save the request and track positions
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackIndex;
        
        DialogInterface.OnClickListener clickListener =
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This action string is the value of
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the screen directly on this app's entry.
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        Audio193329.this.startActivityForResult(intent,
                            REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                }//end switch
            }//end onClick
        };//end clickListener
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.
            OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }//end onCancel
        };//end cancelListener
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            clickListener, cancelListener);
    }//end requestWriteSettings
    
    
    /**
     * Shuffle on is tinted with the accent color and off with the secondary color. The image is
     * reset only in the non-shuffle cases, so SHUFFLE keeps the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // Set the button as required
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            // switch on a null mode throws NullPointerException; getShuffleMode gives a non-null
            // mode in every path.
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                    
                case SHUFFLE:
                    color = accentColor;
                    break;
                    
                default:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    // Any other mode gets the plain icon and secondary tint, and returns before
                    // the shared tint below.
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }//end switch
            
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }//end if
    }//end updateShuffleIcon
    
    
    /**
     * Sets the mode on this list and, separately, on the service's list, since the two can be
     * different objects. Then it updates the icon, stores the mode in preferences and shows the
     * toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Set the playlist shuffle mode
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles this list at once; switching to SEQUENTIAL only
            // changes the field.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }//end if
        
        // See if the service needs updating too
        Playlist servicePlaylist = (audioService != null) ?
            audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when its order differs from this list's new
            // order or there is no local list. For example, when hasSameOrder reports that both
            // already match, the service list is left alone.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist == null) || 
                (!servicePlaylist.hasSameOrder(playlist))))
                servicePlaylist.shuffle();
        }//end if
        
        updateShuffleIcon(mode);
        
        // Save it to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeString = mode.name();
                editor.putString(PLAYLIST_MODE_KEY, modeString);
                // commit stores the mode synchronously, so getShuffleMode, which reads
                // preferences, sees it at once.
                editor.commit();
            }//end if
        }//end if
        
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }//end setShuffleMode
    
    
    /**
     * OFF shows the plain repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with
     * the accent tint, and ALL_TRACKS the plain icon with the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // Set the button as required
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.
                        resolveColor(this,
                            R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }//end switch
            
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }//end if
    }//end updateRepeatIcon
    
    
    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by changing
     * its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        
        // Save it to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeString = mode.name();
                // getRepeatMode reads this key first, so the stored mode decides from now on.
                editor.putString(REPEAT_MODE_KEY, modeString);
                editor.commit();
            }//end if
        }//end if
        
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }//end setRepeatMode
    
    
    private void showToast(String message)
    {
        // Null or empty messages show nothing; callers pass null from the options menu paths to
        // skip the toast.
        if ((message != null) && (message.length() > 0))
        {
            // Reuse one toast so the messages replace each other
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }//end if
        }//end if
    }//end showToast
    
    
    /**
     * statusText keeps the text even when the view can't be found yet. It is saved in
     * onSaveInstanceState and compared with no_track by the receivers and refreshControls.
     */
    private void setTrackTitleText(String text)
    {
        // Save it
        statusText = text;
        
        // Get the track info text view if necessary
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    
    
    /**
     * currentTimeView stays cached for the activity's lifetime, unlike the title view and the seek
     * bar cleared in onStop, and the blink runnable toggles it.
     */
    private void setCurrentTimeText(String time)
    {
        // Get the view if necessary
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    
    
    /**
     * Looks up the total-time view once and caches it; the text is dropped if the view is not in
     * the layout.
     */
    private void setTotalTimeText(String time)
    {
        // Get the view if necessary
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
    
    
    /**
     * The accent comes from the argument or, when it is -1, from the toolbar theme's text color.
     * The secondary color is derived from the accent through that theme, or equals the accent
     * without one. Play, pause, previous, next and the three texts use the accent color; the
     * shuffle and repeat indicators use the secondary color.
     */
    private void applyThemeColors(int secondaryTextColor)
    {
        // -1 means no explicit color; with no toolbar theme either, the current accentColor is
        // kept, which starts as the field's initial ARGB value.
        if (secondaryTextColor != -1)
            accentColor = secondaryTextColor;
        else // From the resources
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getTextColor(themedContext);
            }//end if
        }//end else
        
        // Starts equal to the accent and is replaced only when a toolbar theme is found.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, accentColor);
        }//end if
        
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        // The indicators get the secondary tint here; updateShuffleIcon and updateRepeatIcon later
        // switch the active mode to the accent color.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
        
    }//end applyThemeColors
    
    
    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * telephony for ringtones. Each failure shows a long toast, naming the sound type where the
     * message has a slot for it. On success SetRingtoneService receives the item as a Parcelable
     * extra, the playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int itemIndex, int soundType)
    {
        // The type name is looked up for the message, so an unknown soundType throws here as well.
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.
                    unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }//end if
        else
            if (playlist != null)
            { 
                // isValidIndex guards getItem, so a stale position such as -1 ends in the
                // could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.
                    getItem(itemIndex) : null;
                if (item != null)
                {
                    // A live stream has no file to use
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.
                            unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    else if ((!hasTelephony()) && (soundType ==
                        RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    else // Is ok to set
                    {
                        // SetRingtoneService reports back with broadcasts that SetRingtoneReceiver
                        // receives while the activity is started.
                        Intent intent = new Intent(this, SetRingtoneService.
                            class);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM",
                            item);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                        startService(intent);
                    }//end else
                }//end if
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }//end if
            else
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
    }//end setItemAsSound
    
    
    
    /**
     * Returns true if a device has telephony hardware, such as
     * a cellular transceiver.
     */
    private boolean hasTelephony()
    {
        // Ringtones cannot be set on devices without telephony hardware
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager is treated as having telephony, while PHONE_TYPE_NONE means no
        // telephony. Example: a device reporting PHONE_TYPE_NONE gives false, so the ringtone
        // option is not offered.
        final boolean hasTelephony = ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE));
        return hasTelephony;
    }//end hasTelephony
    
    
    
    
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }//end getActivityClasses
    
    
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }//end getActivityType
    
    
    /** Plays the requested track.
     * 
     * @param index The index of the track to play.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (index >= 0)
        {
            playTrack(index);
            
            String event = getEventName();
            String activityTitle = getString(R.string.Audio193329_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193329");
        }//end if
    }//end onItemClick
    
    
    @Override
    protected final String getActivityTitle()
    {
        String title = getString(R.string.Audio193329_activity_title);
        return title;
    }
    
    
    @Override
    protected final boolean shouldShowAds()
    {
        return themeHelper.isEnabled(this, "none");
    }//end shouldShowAds
    
    
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }//end setContentLayout
    
    
    /**
     * Loads the ads and shows the content ad.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.
            id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }//end loadAds
    
    
    /**
     * Only the write-settings request is handled here. If the right is now granted and a request
     * is pending, the flow continues to the storage permission step; otherwise the pending request
     * is dropped. The result code is not used because canWriteSettings is checked directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // Both values must still be set; a cancel in the explanation dialog has already
                // reset them to -1.
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1))
                    checkStoragePermission(pendingRequestCode, pendingTrackPosition);
            }//end if
            else
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }//end else
        }//end if
        super.onActivityResult(requestCode, resultCode, data);
    }//end onActivityResult
    
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }//end onBackPressed
    
    
    /**
     * Play hands the service this list and its current index; pause and stop are forwarded to the
     * service. Previous and next drive the service only when it plays this list; otherwise they
     * just move this list's index and redraw. Shuffle toggles between two modes, and repeat cycles
     * from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        
        int id = view.getId();
        // Play also works when the service plays another list, because this list is handed over
        // first.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                // A list with no selection gives -1, which is passed to the service as it is; 0 is
                // sent only when there is no list.
                intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                startService(intent);
                
                String event = getEventName();
                String activityTitle = getString(R.string.Audio193329_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193329");
            }//end if
        }//end if
        else if (id == R.id.pause)
        {
            // Pause and stop go to the service even when it plays another list.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
        }//end else if
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
        }//end else if
        else if (id == R.id.prev)
        {
            // When this list is not playing, the index moves locally and the rows redraw to show
            // the new selection.
            if (isThisPlaylistPlaying())
                startService(new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }//end else if
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }//end else if
        else if (id == R.id.next)
        {
            // Same rule as previous: the service only moves when it plays this list.
            if (isThisPlaylistPlaying())
                startService(new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }//end else if
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }//end else if
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
        }//end else if
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves one step through the cycle and shows a toast naming the new mode.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }//end switch
        }//end else if
    }//end onClick
    
    
    /**
     * The item id is the adapter position set when the menu was built, and the group id selects
     * the action. Ringtone, notification and alarm pass through the write-settings and storage
     * permission steps before setItemAsSound. The download groups use the bound cache service or,
     * when it is unbound, start AudioCacheService with an intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // -1 is not a track position, so such items go straight to the superclass.
        if (itemId == -1)
            return super.onContextItemSelected(item);
        
        int groupId = item.getGroupId();
        if (groupId == GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    // showDialog leads to onPrepareDialog, which starts the lookup for
                    // pendingTrackItem.
                    pendingTrackItem = audioItem;
                    showDialog(PROGRESS_DIALOG_ID);
                }//end if
            }//end if
            return true;
        }//end if
        
        // Set only by the download-and-play and go-to actions, which log a Play event at the end.
        boolean played = false;
        switch (groupId)
        {
            case GROUP_RINGTONE:
                if (ringtoneAllowed)
                {
                    // The write-settings right is checked first; the storage permission check
                    // follows either immediately or after the settings screen returns.
                    if (canWriteSettings())
                        checkStoragePermission(GROUP_RINGTONE, itemId);
                    else
                        requestWriteSettings(GROUP_RINGTONE, itemId);
                }//end if
                break;
                
            case GROUP_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        checkStoragePermission(GROUP_NOTIFICATION, itemId);
                    else
                        requestWriteSettings(GROUP_NOTIFICATION, itemId);
                }//end if
                break;
                
            case GROUP_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        checkStoragePermission(GROUP_ALARM, itemId);
                    else
                        requestWriteSettings(GROUP_ALARM, itemId);
                }//end if
                break;
                
            case GROUP_SHARE:
                if (shareAllowed)
                {
                    // Stays null when the item or playlist is missing, so no share chooser is
                    // started after the error toast.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String message = describeItem(audioItem);
                            // describeItem gives an empty string only for an item with neither
                            // title nor uri.
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                    TrackLabels.getLabel(this, selectedIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }//end if
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }//end if
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    
                    if (intent != null)
                        startActivity(intent);
                }//end if
                break;
                
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) &&
                        (!audioItem.type.isLiveStream()))
                    {
                        // Fresh request codes keep this play PendingIntent and the load
                        // PendingIntent below distinct, so one does not replace the other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio193329_PlaylistManager.getPrefsName());
                        if ((title != null) && (!title.isEmpty()))
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        // The play intent carries what is needed to play after the download
                        // without this activity: the playlist id, the manager's preferences name,
                        // the title and a PendingIntent that reloads the JSON playlist.
                        Intent loadIntent = Audio193329_PlaylistManager.createLoadIntent(this,
                            "Audio193329_playlist.json");
                        // PendingIntent.getService wraps the load intent so the audio service can
                        // trigger the reload later.
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                        if (service != null)
                        {
                            // With the cache service bound, the download gets the play
                            // PendingIntent directly; otherwise the same request travels as a
                            // DOWNLOAD intent with AUTOPLAY set to true.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, service);
                            else
                            {
                                Intent downloadIntent = new Intent(
                                    "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT",
                                    service);
                                startService(downloadIntent);
                            }//end else
                            // Marks the action as a play so the Play event is logged below.
                            played = true;
                        }//end if
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }//end if
                }//end if
                break;
                
            case GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) &&
                        (!audioItem.type.isLiveStream()))
                    {
                        // Without a binding, the download is requested by intent with AUTOPLAY
                        // false.
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent(
                                "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }//end if
                        else
                            audioCacheService.startDownload(audioItem.uri);
                    }//end if
                }//end if
                break;
                
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }//end if
                break;
                
            // Both go-to groups simply play the chosen row.
            case GROUP_GOTO_PAUSED:
            case GROUP_GOTO_STOPPED:
                playTrack(itemId);
                played = true;
                break;
                
            case GROUP_PAUSE:
                // Pause and stop act only on the row that is the current track of the list the
                // service plays.
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(itemId)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }//end if
                break;
                
            case GROUP_STOP:
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(itemId)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }//end if
                break;
                
            case GROUP_RESET_POSITION:
                if ((audioService != null) && (playlist != null))
                {
                    boolean updated = false;
                    // For the current track the service seeks to 0 and the stored progress is
                    // reset. For any other row only the cache's stored progress is reset, if the
                    // cache service is bound.
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(itemId)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }//end if
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }//end else if
                    
                    // The redraw shows the reset progress on the row.
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }//end if
                }//end if
                break;
                
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Deletion goes through an intent when the cache service is unbound,
                        // otherwise through a direct call.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent(
                                "com.solsarix.bible.luther.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI",
                                audioItem.uri);
                            startService(deleteIntent);
                        }//end if
                        else
                            audioCacheService.deleteItem(audioItem.uri);
                    }//end if
                }//end if
                break;
                
            default:
                // Unknown groups are left to the superclass.
                return super.onContextItemSelected(item);
        }//end switch
        
        // The event name and title are computed, but only the fixed category, action and label are
        // sent.
        if (played)
        {
            String event = getEventName();
            String activityTitle = getString(R.string.Audio193329_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193329");
        }//end if
        
        return true;
    }//end onContextItemSelected
    
    
    /**
     * Inflates the control strip, wires the buttons and the list, and restores the dialog and
     * refresh state. It then requests the saved playlist when the list is expandable, or builds
     * the list directly from resources. If the manager is still loading or expanding, nothing new
     * is requested and the result is expected through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Used by onStart and onStop to register and unregister the three local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio193329_activity_title);
        
        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the music_controls layout; with NO_ID the inflated root
            // keeps the id from its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }//end if
        
        // The buttons are cached here and later used by updatePlayPauseVisibility.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        
        // The list view is required: setHasFixedSize is called on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean trackInfoPending;
        // Saved state restores the track-info dialog contents, the last failing stream URL, an
        // unfinished lookup, the title text and the refresh flags.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished lookup also counts as pending track info, which changes the age limit
            // passed to loadPlaylist below.
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Shown again at once so the title survives a rotation before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            // Restores a refresh that was running, so onCreateOptionsMenu restarts its animation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }//end if
        else
            trackInfoPending = false;
        
        Intent intent = getIntent();
        if (intent != null)
        {
            // A saved value takes precedence over the launching intent, so a recreation after
            // autoplay does not start it again; -1 means none.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }//end if
        
        // Cleared here; the autoplay paths in setupList and onServiceConnected only act on it when
        // it is true.
        autoPlayPending = false;
        // Asking again while the manager is busy would start a second load or expansion.
        if (!Audio193329_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193329_track_types,
                R.array.Audio193329_track_files);
            if (playlistExpandable)
            {
                // Keeps the refresh item in the options menu.
                needRefreshAction = true;
                // Reload a saved playlist up to a day old, or any age while track info is shown
                loadPlaylist(((!showingTrackInfo) && (!trackInfoPending)) ? DateUtils.DAY_IN_MILLIS : 0L);
            }//end if
            else
            {
                // A non-expandable list is built at once from the four resource arrays, and no
                // manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193329/playlist_54";
                Playlist.PlaylistBuilder filledBuilder = builder.addTracks(this,
                    R.array.Audio193329_track_files,
                    R.array.Audio193329_track_titles,
                    R.array.Audio193329_track_descriptions,
                    R.array.Audio193329_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from preferences, since the playlist field is still null here.
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.id = getClass().getName();
                // The list is set before setupList, which installs it in the adapter and may
                // autoplay if the service is already bound.
                playlist = filledBuilder.build();
                setupList();
            }//end else
        }//end if
        else
        {
            // On a fresh start the expandable flags are computed here; after recreation they come
            // from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio193329_track_types, R.array.Audio193329_track_files);
            }//end if
            // Shows the spinner for an expansion still running in the manager; the EXPANDED or
            // ERROR broadcast stops it.
            if (Audio193329_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }//end else
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();
        
        // -1 takes the accent color from the toolbar theme.
        applyThemeColors(-1);
    }//end onCreate
    
    
    /**
     * The track info dialog keeps its view in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it. Its OK button and cancel both clear showingTrackInfo, so
     * it is not shown again after recreation. The progress dialog's cancel stops a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // Inflated without a parent because AlertDialog hosts the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Clearing the flag stops onSaveInstanceState from marking the dialog
                            // as showing.
                            showingTrackInfo = false;
                        }//end onClick
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface d)
                        {
                            showingTrackInfo = false;
                        }//end onCancel
                    }).create();
                break;
                
            // Indeterminate because the lookup reports no progress.
            case PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        // Acts only while a lookup is running; once showTrackInfo or the file
                        // listener has run, trackInfoTask is null.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }//end if
                    }//end onCancel
                });
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }//end switch
        return dialog;
    }//end onCreateDialog
    
    
    /**
     * Inflates the options menu, shows share as an action or removes it, and keeps or removes the
     * refresh item according to needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its share icon.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }//end if
            }//end if
        }//end if
        else
            menu.removeItem(R.id.share);
        
        // refreshMenuItem is kept only when refresh is offered, and startRefreshAnimation needs it
        // to show the spinner.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed begins its animation now.
            if (refreshInProgress)
                startRefreshAnimation();
        }//end if
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }//end else
        return super.createOptionsMenu(menuInflater, menu);
    }//end onCreateOptionsMenu
    
    
    /**
     * Stops the blink timer and cancels a running lookup; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }//end if
        pendingTrackItem = null;
        // Dropped so the listeners below cannot reach a service after the activity is destroyed.
        audioService = null;
        super.onDestroy();
    }//end onDestroy
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
            case R.id.refresh:
                // The scroll position is saved first so setupList can restore it once the expanded
                // list arrives.
                saveListPosition();
                // expandPlaylist starts the spinner and rebuilds the list from resources,
                // replacing whatever the saved file held.
                expandPlaylist();
                String event = getEventName();
                String activityTitle = getString(R.string.Audio193329_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193329");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
                
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
                
            case R.id.share:
                String message = "";
                // With a prepared service, the text is built from its now-playing text plus the
                // current item's shareable URL. Otherwise it is built from this list's selected
                // item through describeItem. Example: now-playing "Song" with a shareable uri u
                // gives listening_to("Song"), a space, then u.
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        (!nowPlaying.equals(getString(R.string.no_track))))
                        message = getString(R.string.listening_to, nowPlaying);
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUrl()))
                    {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + currentItem.uri;
                    }//end if
                }//end if
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    message = describeItem(playlist.getCurrentItem());
                
                // When neither source gives text, the listening_to string is used with the label
                // from TrackLabels.getLabel.
                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                        TrackLabels.getLabel(this, selectedIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
                
            // The two shuffle choices leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
                
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                handled = true;
                break;
                
            default:
                handled = false;
                break;
        }//end switch
        // Items not handled here, including both shuffle choices, are passed on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }//end onOptionsItemSelected
    
    
    /**
     * Saves the scroll position, player state and index. retainingInstance is cleared here and set
     * in onRetainCustomNonConfigurationInstance during a configuration change.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }//end onPause
    
    
    /**
     * For the info dialog, each section (artist, album, year, stream info, description) shows its
     * heading, divider and text only when its field is non-empty; otherwise all three are GONE.
     * For the progress dialog, it starts the lookup for pendingTrackItem, and the result arrives
     * through a listener that opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Runs on every showDialog, so a recreated activity refills the dialog from the
            // restored fields.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Stream info never sets the artist, so this section appears only for file tags.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // Restore the scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so scrollTo runs after layout, when the text's height is
                            // known; the offset comes from onSaveInstanceState.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }//end run
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }//end if
        }//end if
        else if (id == PROGRESS_DIALOG_ID)
        {
            // Set by onContextItemSelected or restored in onCreate.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams query the stream page, while files and assets read their tags.
                if (item.type.isLiveStream())
                {
                    // A URL that failed last time skips the query and shows the info with empty
                    // metadata, avoiding a repeat of the failing request.
                    if (isNewHtml(item.uri))
                    {
                        // Kept so onSaveInstanceState can save it while the query runs.
                        pendingTrackItem = item;
                        MediaCallbacks.Listener streamListener = new MediaCallbacks.Listener()
                        {
                            @Override
                            public void onMetadata(TrackMetadata2 info)
                            {
                                showTrackInfo(item, info);
                            }//end onMetadata

                            @Override
                            public void onError(String streamUrl, int code)
                            {
                                // Remember a page that gave nothing so it isn't asked again
                                if ((code == StreamInfoTask.ERROR_BAD_PAGE) ||
                                    (code == StreamInfoTask.ERROR_NO_PAGE))
                                    lastBad7Html = streamUrl;
                            }//end onError
                        };
                        // Stored in trackInfoTask so the progress dialog's cancel and onDestroy
                        // can cancel it.
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }//end if
                    // TrackMetadata2.empty() is recognised by reference in showTrackInfo, so only
                    // the item title and description are shown.
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }//end if
                
                // Kept for onSaveInstanceState while the tag lookup runs.
                pendingTrackItem = item;
                MetadataCallback fileListener = new MetadataCallback()
                {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata)
                    {
                        // Runs on the UI thread. The file's tags fill artist, album and year;
                        // without tags they stay empty.
                        removeDialog(PROGRESS_DIALOG_ID);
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
                        showDialog(TRACK_INFO_DIALOG_ID);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }//end onMetadataLoaded
                };
                // Asset tracks are opened from the APK, with the playlist folder as prefix when it
                // is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(fileListener);
                    trackInfoTask = task;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = ((folder != null) && (!"".equals(folder))) ?
                            folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened still shows the dialog, with title and
                        // description only.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, null);
                                }//end run
                            });
                        }
                        return;
                    }
                }//end if
                
                // Any other item is read through FileInfoTask using its uri.
                FileInfoTask task = new FileInfoTask(fileListener);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }//end if
            
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and the user is told so.
            if (handler != null)
            {
                // Posted so the progress dialog is removed after this prepare call has finished.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(PROGRESS_DIALOG_ID);
                        Toast.makeText(Audio193329.this, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
                    }//end run
                });
            }
            // Logged for the null-item case, which gives no info dialog.
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }//end else if
    }//end onPrepareDialog
    
    
    /**
     * Each time the menu opens, checks the submenu entries that match the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = subMenu.findItem(
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }//end if
        }//end if
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // Starts at "off", so any repeat mode other than ONE_TRACK and ALL_TRACKS checks
                // "off".
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }//end switch
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }//end if
        }//end if
        return super.onPrepareOptionsMenu(menu);
    }//end onPrepareOptionsMenu
    
    
    /**
     * Request codes are the group constants passed by checkStoragePermission. When permission is
     * granted, the stored track position is set as the matching sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            case GROUP_RINGTONE:
                // An empty result array happens when the request is interrupted; it counts as
                // denied.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setItemAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_NOTIFICATION:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setItemAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_ALARM:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setItemAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }//end switch
        // Cleared whatever the outcome, so a later settings result cannot replay the request.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }//end onRequestPermissionsResult
    
    
    /**
     * Re-syncs an expandable list when the user returns to the activity. An EXPANDED status from
     * the manager leads to a new expansion, and a SAVED status reloads the file with a one-day age
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            // The manager keeps its last status, which decides what to redo here.
            PlaylistStatus status = Audio193329_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }//end if
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }//end if
    }//end onRestart
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }//end onRestoreInstanceState
    
    
    @Override
    public void onResume()
    {
        super.onResume();
    }//end onResume
    
    
    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }//end onRetainCustomNonConfigurationInstance
    
    
    /**
     * The keys match those read in onCreate. The scroll offset is read from the dialog only while
     * it is showing; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so a recreation keeps or forgets autoplay exactly as this instance did.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is stored in trackInfoScrollY too, so onPrepareDialog restores it
        // after recreation.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }//end if
        }//end if
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }//end onSaveInstanceState
    
    
    /**
     * Binds both services unless a bind is already pending, registers the three local receivers
     * and refreshes the controls. The controls stay in their reset state until onServiceConnected
     * calls refreshControls again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        
        // bindRequested keeps the service from being bound twice when playTrack already started a
        // bind.
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;
            // The START action tells the service that it is being bound, not asked to play.
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }//end if
        
        // Receivers are created here and dropped in onStop, so null means the receiver is not
        // registered.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }//end if
        
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }//end if
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193329.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }//end if
        
        // Runs before the service connects and so shows the reset state first.
        refreshControls();
    }//end onStart
    
    
    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync, unbinds, unregisters the receivers and clears the cached views. onStart then
     * starts again from a clean state.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Skipped while the manager is busy, so its own save is not overwritten by a second one.
        if ((playlistExpandable) && (!Audio193329_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylistToFile();
        
        // Cancelling lets the loop in doInBackground stop at the next item.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }//end if
        
        // A bind that was requested but has not connected yet is undone too. The cache connection
        // is also unbound whenever the audio bind was requested, since onStart binds both
        // together.
        boolean requested = bindRequested;
        if ((serviceBound) || (requested))
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }//end if
        // cacheBound turns true only after the cache service has connected.
        if ((cacheBound) || (requested))
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }//end if
        
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }//end if
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }//end if
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }//end if
        
        // Cleared so refreshControls and setTrackTitleText look them up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Keeps the refresh spinner from surviving into the next start.
        stopRefreshAnimation();
    }//end onStop
    
    
    @Override
    protected void onUserLeaveHint()
    {
    }//end onUserLeaveHint
    
    
    /**
     * Name of the shared preferences file that holds the repeat and shuffle modes.
     */
    private static final String PREFS_FILENAME =
        "com.solsarix.bible.luther.AudioActivity";
    
    private static AndromoActivity.AdGate themeHelper = new AndromoActivity.AdGate();
    private static boolean enabledFlag = true;
    
    private int backgroundColor;
    
    private String statusText;
    
    /**
     * Set by cacheConnection. While it is null, the download and delete menu actions fall back to
     * AudioCacheService intents, and CacheSyncTask does nothing.
     */
    AudioCacheService audioCacheService;
    /**
     * True between the cache service connecting and its disconnection or onStop.
     */
    private boolean cacheBound;
    
    // Dialog IDs
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Used with showDialog while track info is being fetched; removeDialog discards it when the
     * lookup ends.
     */
    private static final int PROGRESS_DIALOG_ID = 3;
    
    // The track title text view
    private TextView trackTitleView;
    
    // The current time (elapsed time) text view
    private TextView currentTimeView;
    
    // The total time (duration) text view
    private TextView totalTimeView;
    
    /**
     * Local broadcasts only reach receivers inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Cancelled in onStop; none is started in the methods shown.
     */
    private CacheSyncTask cacheTask;
    
    // The track info dialog content
    private View trackInfoView;
    
    /**
     * Passed to TrackLabels.getLabel when a share produces no text; it starts at -1.
     */
    int selectedIndex = -1;
    /**
     * The group constant of a ringtone, notification or alarm request that waits for a permission
     * answer, or -1 when none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position for that pending request; -1 when none is pending.
     */
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    
    // Group identifiers for the context menu
    private static final int GROUP_RINGTONE = 1;
    /**
     * The first three group ids also serve as permission request codes in checkStoragePermission
     * and onRequestPermissionsResult.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    protected static final int GROUP_GOTO_PAUSED = 14;
    protected static final int GROUP_GOTO_STOPPED = 15;
    protected static final int GROUP_PAUSE = 16;
    protected static final int GROUP_STOP = 17;
    protected static final int GROUP_RESET_POSITION = 18;
    protected static final int GROUP_DELETE_DOWNLOAD = 19;
    
    // Toast to notify of changes
    private Toast toast = null;
    
    /**
     * ARGB tint used until applyThemeColors chooses a color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    
    // Binding state
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop; serviceBound becomes true only in
     * onServiceConnected.
     */
    private boolean bindRequested = false;
    
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    
    /**
     * Created during construction on the activity's thread, so posted runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Key in the activity-private preferences used by saveListPosition and restoreListPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * PLAYER_STATE_KEY and CURRENT_TRACK_KEY are written by saveListPosition alongside the list
     * index.
     */
    protected final String PLAYER_STATE_KEY = "playerState";
    protected final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys in the PREFS_FILENAME file, read by loadRepeatMode and loadShuffleMode.
     */
    private final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    
    // Which context menu options are offered
    private boolean ringtoneAllowed = false;
    /**
     * All four offer flags are read when the context menu is built and again when an option is
     * selected.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    
    
    /**
     * Blink phase: the runnable applies it and then flips it, so the view alternates on each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * The runnable does nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility((titleBlinkVisible) ? View.
                        VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }//end if
            }//end run
        }
    ); //end blinkTimer
    
    /**
     * Polls the service once a second and reposts itself while it plays, so polling stops by
     * itself when playback stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means no position. The bar receives -1, which a SeekBar clamps to 0, and
                    // the text shows 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(time);
                    }//end if
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }//end else
                    
                    // Playback has stopped when this is false, and the loop ends without
                    // reposting.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }//end if
            }//end if
        }//end run
    };//end progressRunnable
    
    
    private int lastRotation = -1;
    
    /**
     * Track to autoplay once the list is set up or the service connects; -1 means none.
     */
    private int autoPlayTrack = -1;
    
    // The audio service
    private AudioService audioService;
    
    // The animated seek bar
    private SeekBar seekBar;
    
    // 7.html handling
    volatile String lastBad7Html;
    /**
     * The running lookup; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; it is saved across recreation so onPrepareDialog can
     * restart the lookup.
     */
    AudioItem pendingTrackItem;
    
    // The track info dialog contents
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Whether the list comes from the manager; it decides the refresh action and the saving in
     * onStop and onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    
    private PendingTask progressTicker;
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    
    // The playlist recycler view
    protected RecyclerView recyclerView;
    /**
     * Used for scrolling to and reading back the saved list position.
     */
    protected LinearLayoutManager layoutManager;
    
    // The play and pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    // The playlist
    private Playlist playlist;
    
    // The progress of the refresh action
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh should animate but the refresh menu item does not exist yet.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Saved across recreation and cleared by the info dialog's OK button and cancel.
     */
    boolean showingTrackInfo;
    
    
    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the controls and then reconciles the
        // playlists. An equivalent, non-empty service list replaces this screen's list so both use
        // one object; an empty or missing service list is replaced by this one. Requested autoplay
        // runs afterwards, and the mode icons are updated last.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder)
        {
            // serviceRef.get() may give null; the null checks below then skip the service work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshControls();
            
            // If it's playing and paused, start the title blinking
            if ((audioService != null) && (isThisPlaylistPlaying()) &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startTitleBlink();
            }
            
            
            // Sync this playlist up with what the service is using if
            // it's the same playlist
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list counts as none and is replaced by this screen's list.
                if ((servicePlaylist != null) &&
                    (servicePlaylist.size() != 0))
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (isSamePlaylist)
                    {
                        // Adopting the service's object means index changes made here, such as by
                        // previous and next, affect the service's list directly.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }//end if
                }//end if
                else // The service has no playlist - give it this one
                {
                    // The service gets this list, so a later play action plays this screen's
                    // tracks.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }//end else
                
                // If it was asked to autoplay something, do it here
                if (autoPlayTrack >= 0)
                {
                    // && binds tighter than ||, so this means stopped, or paused on a different
                    // list.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Both autoplay requests are consumed here, so setupList won't repeat them.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }//end if
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }//end else if
                
            }//end if
            
            // Get the repeat and shuffle modes
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }//end onServiceConnected
        
        // Only the flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }//end onServiceDisconnected
    };//end audioConnection
    
    
    
    // Defines callbacks for file cache service binding, passed to bindService()
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder)
        {
            // The cached service reference that the download, cancel, delete and reset actions
            // call directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.
                get();
            cacheBound = true;
            
            // Get the cache info
            audioCacheService.selectCacheFile("audio_cache.dat");
            // selectCacheFile runs first, so mergeAndDelete acts with audio_cache.dat already
            // selected.
            audioCacheService.mergeAndDelete("Audio193329_cache.dat");
        }//end onServiceConnected
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // progressTicker is cleared together with the cache binding.
            cacheBound = false;
            progressTicker = null;
        }//end onServiceDisconnected
        
    };
    
    
}//end class Audio193329
