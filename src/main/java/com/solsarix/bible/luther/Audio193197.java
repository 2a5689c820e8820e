/*
 * Runs an audio player screen: play, pause, previous and next buttons, a seek bar with times,
 * shuffle and repeat indicators, and a RecyclerView playlist below them. The screen binds
 * AudioService and AudioCacheService in onStart and unbinds them in onStop, and it sends playback
 * commands to them as service intents or direct calls. The playlist is either built from resource
 * arrays in onCreate or loaded and expanded by Audio193197_PlaylistManager. That manager hands the
 * list back through its static getLoadedPlaylist and signals the result with local broadcasts,
 * which PlaylistManagerReceiver routes to the onPlaylist handlers. Playback broadcasts reach
 * AudioServiceReceiver and change the controls only while the service holds this screen's
 * playlist. The context menu shows track info dialogs, sets ringtones after a permission flow,
 * shares tracks and drives cache downloads, and shuffle and repeat modes are stored in
 * SharedPreferences.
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

/** Main activity class, showing music controls and playlist */
public class Audio193197 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Handles the SetRingtoneService result broadcasts; onStart registers it on the local
     * broadcast manager for the RINGTONE_SET and ERROR actions, and onStop unregisters it with the
     * other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(final Context context, final Intent intent)
            {
            final String action = intent.getAction();
            if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action))
                { "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action); }
            }

        }

    /**
     * Routes PlaylistManager broadcasts to the matching onPlaylist handler; onStart registers it
     * for five actions, and onStop unregisters it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(final Context context, final Intent intent)
            {
            final String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                { onPlaylistLoaded(intent); }
            else if ("com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                { onPlaylistNotLoaded(intent); }
            else if ("com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                { onPlaylistExpanded(intent); }
            else if (!"com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.ERROR".equals(action))
                { onPlaylistManagerError(intent); }
            }

        }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(final Context context, final Intent intent)
            {
            }

        }

    /**
     * Turns AudioService broadcasts into control updates: the state, the seek position, the
     * now-playing text and error messages. Each of these arrives on the UI thread through the
     * local broadcast manager.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(final Context context, final Intent intent)
            {
            final String action = intent.getAction();
            // The service may be playing a playlist from another screen, so every broadcast is
            // ignored unless the service's playlist is this screen's playlist; otherwise another
            // list's position and titles would show here.
            if (!Audio193197.this.isPlayingThisPlaylist())
                { return; }
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
                {
                // The extra holds a PlaybackState constant name; Enum.valueOf throws
                // IllegalArgumentException for any other name and NullPointerException when the
                // extra is missing.
                final String state = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                    {
                    // Preparing shows the pause button, stops any blinking, and sets the seek bar
                    // and current time to zero before the new track reports a position.
                    case Preparing:
                        if (audioService != null)
                            { setTrackTitle(audioService.getNowPlayingText()); }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            { seekBar.setProgress(0); }
                        setCurrentTime("0:00");
                    break;

                    // Stopped resets the progress and clears the title, but a title that already
                    // reads the no_track string is kept as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            { setTrackTitle(""); }
                    break;

                    // Playing calls updateControls, which reads the duration and position again
                    // and starts the once-a-second progressUpdater chain.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    break;

                    // Paused shows the play button and blinks the current time through
                    // progressBlinker until stopBlink or another state ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                    break;

                    default:
                    break;
                    }
                // Every state change redraws the rows, so each row is shown against the new
                // playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    { adapter.notifyDataSetChanged(); }
                }
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
                {
                if (seekBar != null)
                    {
                    // The position uses the same units as the seek bar's maximum, which
                    // updateControls takes from getDuration, so the bar and the time label agree.
                    final int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    }
                }
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                // A null or empty text becomes the no_track string. A real text is blanked while
                // the service is stopped, unless the title already shows no_track; for example
                // "Track 3" received in the Stopped state shows an empty title.
                String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                    {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        { text = ""; }
                    }
                else
                    { text = getString(R.string.no_track); }
                setTrackTitle(text);
                }
            else if (!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solsarix.bible.luther.broadcast.ERROR".equals(action))
                {
                final String message = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (message != null)
                    { setTrackTitle(message); }
                }
            }

        }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with the service's playback state. doInBackground returns a Boolean telling whether any
     * entry changed, and onPostExecute then redraws the list. owner must be set before execute,
     * because doInBackground reads it without a null check.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Integer, Object>
        {
        /**
         * The activity whose playlist, cacheService and audioService the task reads and writes.
         */
        Audio193197 owner;

        @Override
        protected final void onCancelled()
            {
            }

        @Override
        protected final Object doInBackground(final Object[] params)
            {
            boolean stateChanged = false;
            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (owner.playlist == null || owner.cacheService == null)
                {
                if (owner.playlist != null)
                    {
                    final AudioCacheService service = owner.cacheService;
                    }
                return stateChanged;
                }
            // Both preferences are read once per run, so every item in this pass is judged by the
            // same settings.
            final boolean allowCache = CachePreferences.isCacheEnabled();
            final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            // With a bound audio service the pass also handles queued downloads and playing
            // states; without it, only the downloaded flags are checked (the else branch).
            if (owner.audioService != null)
                {
                // When another playlist is playing, current is the empty item, so currentTrack is
                // decided against that item and not against a track from the other list.
                final boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                final AudioItem current = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                final int count = owner.playlist.size();
                // isCancelled is tested on every pass, so cancel(true) from onStop stops the loop
                // between items instead of finishing the list.
                for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                    final AudioItem item = owner.playlist.getItem(i);
                    if (item == null)
                        { continue; }
                    // The item's uri is the key for every cache service lookup and update in this
                    // loop.
                    final String key = item.uri;
                    final boolean currentTrack = item.isSameAs(current);
                    if (owner.cacheService.hasItem(key))
                        { // If there is an entry in the cache, validate it.
                        final CacheItem cacheItem = owner.cacheService.getItem(key);
                        if (cacheItem.downloaded)
                            { // If item is marked currently downloaded
                            // The flag is cleared both when caching is switched off and when the
                            // file is missing; a file that still exists while caching is disabled
                            // is therefore also marked not downloaded.
                            if (!(allowCache && owner.cachedFileExists(cacheItem.fileName)))
                                { // Files may have been deleted
                                owner.cacheService.setItemDownloaded(key, false);
                                stateChanged = true;
                                }
                            }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            { // The download probably completed while the activity was busy
                            if (allowCache && owner.cachedFileExists(cacheItem.fileName))
                                { // Caching is allowed and the file exists
                                owner.cacheService.setItemDownloaded(key, true);
                                }
                            else
                                { owner.cacheService.setItemState(key, CacheItem.CacheState.NONE); }
                            stateChanged = true;
                            }
                        // Auto download actions
                        final CacheItem.CacheState cacheItemState = cacheItem.state;
                        // With auto download on, queued entries start downloading, but only for
                        // downloadable items that are not live streams.
                        if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED)
                            {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                { owner.cacheService.startDownload(item.uri); }
                            }
                        else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                            { // Possible playing state, should be stopped or paused
                            if (!playingThisPlaylist || !currentTrack)
                                { // This track is not the one playing, set it to stopped
                                owner.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                stateChanged = true;
                                }
                            }
                        }
                    // This step runs for every item of the playing playlist, cached or not. The
                    // current track is marked PLAYING, STREAMING or PAUSED from the service's live
                    // state, and stateChanged turns true on every run while the track plays or is
                    // paused.
                    if (playingThisPlaylist)
                        { // This track is being played
                        if (currentTrack)
                            { // Playing this track
                            if (owner.audioService.isPlaying())
                                { // Playing
                                if (!owner.audioService.isStreaming())
                                    { owner.cacheService.setItemState(key, CacheItem.CacheState.PLAYING); }
                                else
                                    { owner.cacheService.setItemState(key, CacheItem.CacheState.STREAMING); }
                                stateChanged = true;
                                }
                            else if (owner.audioService.isPaused())
                                { // Paused
                                owner.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                stateChanged = true;
                                }
                            }
                        }
                    }
                }
            else
                {
                final int count = owner.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                    final AudioItem item = owner.playlist.getItem(i);
                    if (item == null)
                        { continue; }
                    final String key = item.uri;
                    if (owner.cacheService.hasItem(key))
                        { // There is a cache entry for this item
                        final CacheItem cacheItem = owner.cacheService.getItem(key);
                        if (cacheItem.downloaded)
                            { // Item is marked currently downloaded
                            if (!(allowCache && owner.cachedFileExists(cacheItem.fileName)))
                                { // Files may have been deleted
                                owner.cacheService.setItemDownloaded(key, false);
                                stateChanged = true;
                                }
                            }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            { // The download probably completed while the activity was busy
                            if (allowCache && owner.cachedFileExists(cacheItem.fileName))
                                { // Caching is allowed and the file exists
                                owner.cacheService.setItemDownloaded(key, true);
                                }
                            else
                                { owner.cacheService.setItemState(key, CacheItem.CacheState.NONE); }
                            stateChanged = true;
                            }
                        }
                    }
                }
            // The flag is boxed as a Boolean, and onPostExecute relies on that type when it casts
            // the result.
            return stateChanged;
            }

        @Override
        protected final void onPostExecute(final Object result)
            {
            // doInBackground returns a Boolean on every path, so this cast holds, and the unboxing
            // in the next test cannot meet null.
            final Boolean stateChanged = (Boolean) result;
            // A cancelled task skips the redraw, because by then onStop may have torn down the
            // view.
            if (!isCancelled() && stateChanged)
                { // State changed; make the view redraw
                if (owner.recyclerView != null)
                    {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        { adapter.notifyDataSetChanged(); }
                    }
                }
            }

        }

    /** "Loading, please wait" indicator in menu */
    private MenuItem refreshItem;

    /** Whether the refresh indicator should start once the menu item exists */
    private boolean refreshSpinning;

    /** Whether the Refresh/Expand action is needed */
    private boolean refreshNeeded;

    /** Whether the playlist can be expanded */
    private boolean playlistExpandable;

    /** The adapter's view */
    protected RecyclerView recyclerView;

    /** The adapter's layout manager */
    protected LinearLayoutManager layoutManager;

    /** ID of pending action if storage permission is granted */
    private int pendingType = -1;

    /** Position of pending action if storage permission is granted */
    private int pendingPosition = -1;

    /**
     * Start the menu item's refresh indicator.
     */

    private void startRefreshSpin()
        {
        // The action view can only expand once onCreateOptionsMenu has found the menu item. If the
        // item is missing, refreshSpinning records the request, and onCreateOptionsMenu calls this
        // method again when the item exists.
        if (refreshItem != null)
            { MenuItemCompat.expandActionView(refreshItem); }
        refreshSpinning = refreshItem == null;
        }

    /**
     * Stop the menu item's refresh indicator.
     */

    private void stopRefreshSpin()
        {
        // Clearing refreshSpinning keeps a later onCreateOptionsMenu from starting a spin that has
        // already ended.
        if (refreshItem != null)
            { MenuItemCompat.collapseActionView(refreshItem); }
        refreshSpinning = false;
        }

    /**
     * Update the seek bar, times, title and play/pause buttons.
     */

    private void updateControls()
        {
        // The seek bar is looked up again on every call because onStop sets seekBar to null; a
        // layout without the bar leaves everything else unchanged.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            { return; }
        final AudioService service = audioService;
        // There are two outcomes. When the bound service plays this playlist, the bar is enabled
        // and filled from the service; otherwise every control is reset to the idle, no-track
        // look.
        if (service != null && isPlayingThisPlaylist())
            {
            seekBar.setEnabled(true);
            // Before the service has prepared a track the bar stays at zero, but the seek listener
            // below is still installed.
            final boolean readyOrPlaying = service.isPrepared();
            if (readyOrPlaying)
                {
                seekBar.setMax(service.getDuration());
                // The title is taken from the service only when no title view is cached or the
                // status shows no_track. playTrack sets trackTitleView to null so that this call
                // refreshes the title.
                boolean hasText = statusText != null && !statusText.equals(getString(R.string.no_track));
                if (trackTitleView == null || !hasText)
                    { setTrackTitle(service.getNowPlayingText()); }
                // A position of -1 means the service has no position yet, so the bar goes to 0 and
                // the label shows 0:00.
                String timeString = "0:00";
                final int position = service.getCurrentPosition();
                if (position != -1)
                    {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                    }
                else
                    { seekBar.setProgress(0); }
                setCurrentTime(timeString);
                // The same -1 rule applies to the duration and the total time label.
                int duration = service.getDuration();
                if (duration != -1)
                    { timeString = TimeFormatter.format(duration); }
                else
                    { timeString = "0:00"; }
                setTotalTime(timeString);
                // progressUpdater posts itself again every 1000 ms while the service plays, so
                // this call starts the chain; each call made while playing may add another posted
                // runnable.
                if (service.isPlaying())
                    { // Keep the progress display updated
                    seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            else
                { seekBar.setProgress(0); }
            // A new listener replaces the old one on every call. Only moves made by the user
            // count, and the service is asked to seek only while it holds this playlist, but the
            // time label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
            @Override
            public void onProgressChanged(SeekBar barView, int progress, boolean fromUser)
                {
                if (fromUser && audioService != null)
                    {
                    final boolean playingThisPlaylist = isPlayingThisPlaylist();
                    if (playingThisPlaylist)
                        { audioService.seekTo(progress); }
                    setCurrentTime(TimeFormatter.format(progress));
                    }
                }

            @Override
            public void onStartTrackingTouch(SeekBar barView) {}
            @Override
            public void onStopTrackingTouch(SeekBar barView) {}
            });
            updatePlayPauseButtons(service.isPlaying());
            }
        else
            {
            // Idle look: the bar is disabled at zero, the play button is shown, both times read
            // 0:00, the title is no_track, blinking stops and the rows redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                { adapter.notifyDataSetChanged(); }
            }
        }

    /**
     * Save the playlist.
     */

    private void savePlaylist()
        {
        // The intent carries only the file name. The playlist itself is handed over through the
        // manager's static setLoadedPlaylist, which has to run before startService so the service
        // reads this list.
        Intent expandIntent = new Intent("com.solsarix.bible.luther.Audio193197.PlaylistManager.action.SAVE", null,
                Audio193197.this, Audio193197_PlaylistManager.class);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        Audio193197_PlaylistManager.setLoadedPlaylist(playlist);
        startService(expandIntent);
        }

    /**
     * Stop the current time blinker and show the current time.
     */

    private void stopBlink()
        {
        // The blinker may have left the time INVISIBLE, so it is made visible again after
        // stopping; nothing happens until both objects exist.
        if (progressBlinker != null && currentTimeView != null)
            {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    /**
     * Start the current time blinker.
     */

    private void startBlink()
        {
        if (progressBlinker != null)
            { progressBlinker.start(); }
        }

    /**
     * Build a description of the track.
     */

    private String getTrackDescription(final AudioItem track)
        {
        // Builds a share line of the form "title (album, artist, year) uri", omitting each missing
        // part, and wraps it in the listening_to string. For example, title "A" with only artist
        // "B" gives "A (B)". With no title the uri stands alone, and an empty result is returned
        // as "" so callers can test for length 0.
        String text = "";
        if (track != null)
            {
            final String title = track.title;
            if (title != null && title.length() > 0)
                {
                String trackDesc = title;
                final String album = track.album;
                final boolean hasAlbum = album != null && album.length() > 0;
                final String artist = track.artist;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final String year = track.year;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and the commas go only between the parts that are present.
                if (hasAlbum || hasArtist || hasYear)
                    {
                    trackDesc += " (";
                    if (hasAlbum)
                        {
                        trackDesc += album;
                        if (hasArtist)
                            { trackDesc += ", " + artist; }
                        if (hasYear)
                            { trackDesc += ", " + year; }
                        }
                    else if (hasArtist)
                        {
                        trackDesc += artist;
                        if (hasYear)
                            { trackDesc += ", " + year; }
                        }
                    else if (hasYear)
                        { trackDesc += year; }
                    trackDesc += ")";
                    }
                // When hasShareableUrl is true, the uri follows the description after a single
                // space.
                if (track.hasShareableUrl())
                    { // Append the track's address
                    if (trackDesc.length() > 0)
                        { trackDesc += " "; }
                    trackDesc += track.uri;
                    }
                text = trackDesc;
                }
            else
                {
                final String url = track.uri;
                if (url != null && url.length() > 0)
                    { text = track.uri; }
                }
            }
        // Only non-empty text is wrapped; an empty result comes back as "" and not as the
        // listening_to string with a blank argument.
        if (text.length() > 0)
            { text = getString(R.string.listening_to, text); }
        return text;
        }

    /**
     * Load the playlist.
     * @param maxAgeMillis Maximum age of a valid cached playlist.
     */

    private void loadPlaylist(final long maxAgeMillis)
        {
        // Asks the playlist manager to load the saved playlist file. A cached copy older than
        // maxAgeMillis is not used; onCreate passes one day, or 0 while a track info dialog is
        // shown or pending. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter starts expandPlaylist.
        Intent expandIntent = new Intent("com.solsarix.bible.luther.Audio193197.PlaylistManager.action.LOAD", null,
                Audio193197.this, Audio193197_PlaylistManager.class);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(expandIntent);
        }

    /** The current track index */
    int trackIndex = -1;
    /** Track title */
    String trackTitle;
    /** Track album */
    String trackAlbum;
    /** Track artist */
    String trackArtist;
    /** Track year */
    String trackYear;
    /** Shoutcast info */
    String trackShoutcast;
    /** Cached track description */
    String trackDescription;
    /** The item being getting track info, or null if none is being retrieved. */
    AudioItem pendingItem;
    /** Thread to get track info */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last stream whose info lookup ended with ERROR_BAD_PAGE or ERROR_NO_PAGE. It is
     * kept in the saved instance state so the skip survives recreation, and it is volatile because
     * the lookup callback writes it.
     */
    volatile String lastBad7Html;

    /**
     * True only for a non-null uri that differs from lastBad7Html, so a stream whose lookup failed
     * is not queried again until another stream fails; a null uri gives false.
     */
    private boolean isNewBad7Html(final String html)
        {
        return (html != null && !html.equals(lastBad7Html));
        }

    /**
     * Fill the track information fields from the item and its stream metadata.
     */

    private void fillTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
        {
        // Fills the dialog fields for a live stream. With real metadata the title becomes the item
        // title, two line separators and the song title, and the shoutcast text lists status,
        // listeners, peak, maximum and bitrate on separate lines. An empty song title leaves just
        // the item title. Artist, album and year are cleared because this path has no tag values
        // for them.
        String shoutcast;
        // Identity check against TrackMetadata2.empty(), so only a real metadata object fills the
        // listener lines. A nonzero status reads as online.
        if (metadata != null && metadata != TrackMetadata2.empty())
            {
            final String newline = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
            }
        else
            {
            trackTitle = item.title;
            shoutcast = "";
            }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // The description comes from the playlist item in both branches, so it shows even when the
        // stream lookup returned nothing.
        trackDescription = item.description;
        }

    /**
     * Close the progress dialog and show the track information dialog.
     */

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
        {
        // The task and pending item are cleared first, so onSaveInstanceState no longer saves a
        // lookup in progress. The dialog work is posted to uiHandler, which was created with the
        // activity and runs on its thread.
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null)
            {
            uiHandler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // builds it again and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, metadata);
                    // A new info dialog starts at the top; onPrepareDialog scrolls the description
                    // to trackInfoScrollY.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics detail uses isNewBad7Html, so a uri already marked bad is
                    // logged as "Invalid 7.html".
                    Analytics.logDetail("Audio", "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                    }
                });
            }
        }

    /** Status text; shows the last event until the next one occurs */
    private String statusText;

    /**
     * SEQUENTIAL and unknown modes set the plain shuffle drawable with the secondary color.
     * SHUFFLE keeps the current drawable and tints it with the accent color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode)
        {
        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            {
            int shuffleColor;
            switch (mode)
                {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = secondaryColor;
                    break;
                case SHUFFLE:
                    shuffleColor = accentColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            shuffleIcon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
            }
        }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, reshuffling when
     * it turns on. It then updates the icon, stores the enum name so loadShuffleMode can read it
     * back with valueOf, and shows the toast text if any.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String text)
        {
        if (playlist != null)
            {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                { playlist.shuffle(); }
            }
        // The service's list can be a different object from this screen's playlist, so its mode is
        // set separately.
        Playlist serviceList = null;
        if (audioService != null)
            { serviceList = audioService.getPlaylist(); }
        if (serviceList != null)
            {
            serviceList.shuffleMode = mode;
            // The service's list is reshuffled only when hasSameOrder reports an order different
            // from the activity's list, or when there is no activity list.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
                { serviceList.shuffle(); }
            }
        updateShuffleIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                // commit writes synchronously, so a getShuffleMode call right after already reads
                // the new value.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
                }
            }
        // Options menu callers pass null, so they change the mode without a toast.
        if (text != null && text.length() > 0)
            { showToast(text); }
        }

    /**
     * OFF and unknown modes use the plain repeat drawable with the secondary color. ONE_TRACK uses
     * the repeat-one drawable and ALL_TRACKS the plain drawable, and both are tinted with the
     * accent color at the end.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode)
        {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            {
            int repeatColor;
            switch (mode)
                {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = ThemeUtils.resolveColor(Audio193197.this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(repeatColor);
                    repeatColor = accentColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = secondaryColor;
                    repeatIcon.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            repeatIcon.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
            }
        }

    /**
     * The service receives the mode first, so a track change during this call already follows it.
     * The screen's playlist, the icon and the stored preference are updated after that, and the
     * toast shows only for non-empty text.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String text)
        {
        if (audioService != null)
            {
            audioService.setRepeatMode(mode);
            }
        if (playlist != null)
            { playlist.repeatMode = mode; }
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
                }
            }
        if (text != null && text.length() > 0)
            { showToast(text); }
        }

    /**
     * Both buttons share one listener, so the listener must switch on which. The cancel listener
     * covers back presses and taps outside the dialog, which press neither button.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener onActionClick, final DialogInterface.OnCancelListener onCancel)
        {
        final AlertDialog dialog = new AlertDialog.Builder(Audio193197.this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, onActionClick)
                .setNegativeButton(android.R.string.cancel, onActionClick)
                .setOnCancelListener(onCancel)
                .create();

        dialog.show();
        }

    /**
     * Play and pause swap visibility. Pause shows only when the caller says playback is on and the
     * service holds this playlist, so a service playing another list leaves play visible. Both
     * buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(final boolean playing)
        {
        final boolean handlePlay =  playing && isPlayingThisPlaylist();
        if (playButton == null)
            { playButton = (ImageButton) Audio193197.this.findViewById(R.id.play); }
        if (playButton != null)
            {
            if (handlePlay)
                { playButton.setVisibility(View.GONE); }
            else
                { playButton.setVisibility(View.VISIBLE); }
            }
        if (pauseButton == null)
            { pauseButton = (ImageButton) Audio193197.this.findViewById(R.id.pause); }
        if (pauseButton != null)
            {
            if (handlePlay)
                { pauseButton.setVisibility(View.VISIBLE); }
            else
                { pauseButton.setVisibility(View.GONE); }
            }
        }

    /**
     * The type and position are stored before any dialog or request, because the dialog listeners,
     * onRequestPermissionsResult and onActivityResult read them later. The type doubles as the
     * permission request code: 1 is ringtone, 2 notification, 3 alarm.
     */
    private void requestStoragePermission(final int type, final int position)
        {
        pendingType = type;
        pendingPosition = position;
        // Check if the Write external storage permission is required (Android 6+) and if necessary ask user to grant it
        final int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
            final boolean requiresRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            // When the system asks for a rationale, the request goes out only after the user
            // confirms; a negative press, another button or a cancel clears the pending values.
            if (requiresRationale)
                {
                final String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener()
                {

                @Override
                public void onClick(DialogInterface dialog, int which)
                    {
                    switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingPosition = -1;
                        break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType is passed as the request code, so
                            // onRequestPermissionsResult can tell which sound type to apply.
                            ActivityCompat.requestPermissions(Audio193197.this,
                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingType);
                        break;

                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                        break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                    {

                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        pendingType = -1;
                        pendingPosition = -1;
                        }
                    });
                }
            else
                {
                // Request the permission; the result goes to onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
                }
            }
        else
            { // Storage permission already granted
            // Permission is already held, so the sound is applied at once: type 1 sets the
            // ringtone, 2 the notification sound, 3 the alarm. For example, menu group 2 leads to
            // RingtoneManager.TYPE_NOTIFICATION. Any other type does nothing, and the pending
            // values are cleared in every case.
            switch (type)
                {
                case 1:
                    applyRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

                case 2:
                    applyRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

                case 3:
                    applyRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

                default:
                break;
                }
            pendingType = -1;
            pendingPosition = -1;
            }
        }

    /**
     * Explains the system write-settings permission in a dialog. A positive press opens the system
     * screen for this package with REQUEST_CODE_WRITE_SETTINGS. The pending values survive that
     * screen, and onActivityResult then continues with requestStoragePermission.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
        {
        pendingType = type;
        pendingPosition = position;
        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener()
        {

        @Override
        public void onClick(DialogInterface dialog, int which)
            {
            switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingPosition = -1;
                break;

                case DialogInterface.BUTTON_POSITIVE:
                    // Launch settings, allowing user to make a change
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The data uri names this app's package, so the settings screen opens this
                    // app's entry.
                    intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                break;

                default:
                    pendingType = -1;
                    pendingPosition = -1;
                break;
                }
            }
        }, new DialogInterface.OnCancelListener()
            {

            @Override
            public void onCancel(DialogInterface dialog)
                {
                pendingType = -1;
                pendingPosition = -1;
                }
            });
        }

    /**
     * Set the selected track as ringtone, notification or alarm sound.
     *
     * @param position The track's position in the playlist.
     * @param type The ringtone type (1, 2 or 4).
     */

    private void applyRingtone(final int position, final int type)
        {
        // Checks, in order, for external storage, a playlist, a valid item, a track that is not a
        // live stream, and phone support when the type is a ringtone. The first failure shows a
        // toast and stops. When all pass, SetRingtoneService receives the item, the playlist
        // folder and the type, and reports back with RINGTONE_SET or ERROR broadcasts.
        if (!isExternalStorageMounted())
            {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
            }
        if (playlist == null)
            {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
            }
        AudioItem item = null;
        if (playlist.isValidIndex(position))
            { item = playlist.getItem(position); }
        if (item == null)
            {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
            }
        if (item.type.isLiveStream())
            {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
            }
        // Ringtones need telephony, but notification and alarm sounds are still allowed on devices
        // without a phone.
        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
            {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
            }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
        }

    /**
     * Maps the three RingtoneManager types to their string names. Any other value throws
     * IllegalArgumentException; for example, type 7 gives the message "Invalid type: 7".
     */
    private String getRingtoneTypeName(final int type)
        {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM)
            {
            switch (type)
                {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
                }
            }
        else
            { resId = R.string.alarm_sound; }
        return getString(resId);
        }

    private static String getEventKey()
        {
        // Lower-cases "Audio" and appends "_event", which yields "audio_event".
        return "Audio".toLowerCase() + "_event";
        }

    /**
     * Give the service the new playlist, keeping its current track where possible.
     */

    private void updateServicePlaylist(final Playlist list)
        {
        // Installs list in the service while keeping the service's current track when the two
        // lists are the same playlist. Nothing happens without a service or a list. If the service
        // holds a different playlist, the method returns and leaves that playlist in place.
        if (audioService != null && list != null)
            {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
                {
                Playlist.prepare();
                if (!serviceList.isIdentical(playlist))
                    {
                    if (!serviceList.isSamePlaylist(list))
                        { return; }
                    // Find the service's current track in the new playlist
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                        {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                            {
                            index = list.indexOf(current);
                            if (index == -1)
                                { index = list.indexOfUri(current.uri); }
                            }
                        else
                            { index = -1; }
                        }
                    // An index not found or out of range leaves the new list's current index as it
                    // was.
                    if (list.isValidIndex(index))
                        { list.setCurrentIndex(index); }
                    }
                // The player state is copied so that saveScrollPosition stores the service's real
                // state with this list.
                list.playerState = audioService.getState();
                }
            // This runs whenever there is a service and a list, including when the service had no
            // list yet. startPosition restarts at 0 for the new list.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
            }
        }

    /**
     * Applies a playlist the manager has loaded. updateService is decided against the playlist
     * held before the swap, so a service playing another screen's list keeps that list. The loaded
     * list gets the stored modes and is installed, given to the adapter, written back with
     * savePlaylist, and shown by updateControls, with blinking when the service is paused.
     */
    protected void onPlaylistLoaded(final Intent intent)
        {
        boolean updateService = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
            { updateService = false; }
        final Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
        // A null list leaves the screen as it was; only the broadcast's arrival is handled.
        Playlist list = Audio193197_PlaylistManager.getLoadedPlaylist();
        if (list != null)
            {
            Audio193197.this.playlist = list;
            playlist.repeatMode = loadedRepeatMode;
            playlist.shuffleMode = loadedShuffleMode;
            updateServicePlaylist(playlist);
            setupAdapter();
            updateModeIndicators();
            savePlaylist();
            if (updateService)
                {
                audioService.setPlaylist(Audio193197.this.playlist);
                audioService.startPosition = 0;
                }
            updateControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                { startBlink(); }
            }
        }

    /**
     * No saved copy could be used, so the playlist is built again from the resource arrays.
     */
    protected void onPlaylistNotLoaded(final Intent intent)
        {
        expandPlaylist();
        }

    /**
     * Installs an expanded playlist the same way as onPlaylistLoaded, but without saving, since
     * expandPlaylist already asks the manager to save after expanding, and without updateControls.
     * The refresh spinner stops even when no list arrived.
     */
    protected void onPlaylistExpanded(final Intent intent)
        {
        boolean updateService = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
            { updateService = false; }
        final Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
        Playlist list = Audio193197_PlaylistManager.getLoadedPlaylist();
        if (list != null)
            {
            Audio193197.this.playlist = list;
            playlist.repeatMode = loadedRepeatMode;
            playlist.shuffleMode = loadedShuffleMode;
            updateServicePlaylist(playlist);
            setupAdapter();
            updateModeIndicators();
            if (updateService)
                {
                audioService.setPlaylist(Audio193197.this.playlist);
                audioService.startPosition = 0;
                }
            }
        stopRefreshSpin();
        }

    /**
     * The status extra holds a PlaylistStatus name, which valueOf parses. Only ERROR_EXPANDING
     * stops the spinner; other statuses change nothing here.
     */
    protected void onPlaylistManagerError(final Intent intent)
        {
        final String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
        if (status != null)
            {
            final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus)
                {
                case ERROR_EXPANDING:
                    stopRefreshSpin();
                break;

                default:
                break;
                }
            }
        }

    /** Whether the item may be set as a ringtone */
    private boolean ringtoneAllowed = false;
    /** Whether the item may be set as a notification sound */
    private boolean notificationAllowed = false;
    /** Whether the item may be set as an alarm sound */
    private boolean alarmAllowed = false;
    /** Whether the item may be shared */
    private boolean shareAllowed = true;

    /**
     * Builds the row menu. The group id encodes the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row position, which onContextItemSelected reads
     * back. The ringtone entry also requires phone support.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            { return; }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The info entry is added only for a non-null item, since the lookup needs the item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhone())
        { menu.add(1, position, 0, R.string.audio_context_menu_ringtone); }
        if (notificationAllowed)
        { menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); }
        if (alarmAllowed)
        { menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); }
        if (shareAllowed)
        { menu.add(4, position, 0, R.string.audio_context_menu_share); }
    }


    /**
     * Decodes the group and position set by the menu builder; an item id of -1 is passed to the
     * superclass untouched. Each handled group returns true, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        int position = item.getItemId();
        if (position == -1)
            { return super.onContextItemSelected(item); }
        final int menuGroup = item.getGroupId();
        if (menuGroup == 6)
            { // Track info
            if (playlist != null)
                {
                final AudioItem selected = playlist.getItem(position);
                if (selected != null)
                    {
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it
                    // to pick and start the lookup task.
                    pendingItem = selected;
                    showDialog(DIALOG_PROGRESS);
                    }
                }
            return true;
            }
        Intent serviceIntent;
        AudioItem selected;
        switch (menuGroup)
            {
            // Groups 1 to 3 first make sure the system write-settings permission is held, then ask
            // for storage permission, and only then call applyRingtone.
            case 1:
                if (ringtoneAllowed)
                    {
                    if (canWriteSettings())
                        { requestStoragePermission(1, position); }
                    else
                        { requestWriteSettingsPermission(1, position); }
                    }
            break;

            case 2:
                if (notificationAllowed)
                    {
                    if (canWriteSettings())
                        { requestStoragePermission(2, position); }
                    else
                        { requestWriteSettingsPermission(2, position); }
                    }
            break;

            case 3:
                if (alarmAllowed)
                    {
                    if (canWriteSettings())
                        { requestStoragePermission(3, position); }
                    else
                        { requestWriteSettingsPermission(3, position); }
                    }
            break;

            // Shares the row's description as plain text, falling back to a made-up label for
            // trackIndex when the description is empty; a missing playlist or item shows a toast
            // instead.
            case 4:
                {
                if (shareAllowed)
                    {
                    Intent intent = null;
                    if (playlist != null)
                        {
                        selected = playlist.getItem(position);
                        if (selected != null)
                            {
                            String trackText = getTrackDescription(selected);
                            if (trackText.length() == 0)
                                { // No track; make up a name
                                trackText = getString(R.string.listening_to, TrackLabels.getLabel(Audio193197.this, trackIndex));
                                }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackText);
                            }
                        else
                            { Toast.makeText(Audio193197.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
                        }
                    else
                        { Toast.makeText(Audio193197.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                    if (intent != null)
                        { startActivity(intent); }
                    }
                }
            break;

            // Download, then play. The play intent is wrapped in a PendingIntent and handed to the
            // cache service, which starts it once the file is ready. Live streams and items that
            // cannot be downloaded are skipped.
            case 11:
                { // Download the item, then play it
                if (playlist == null)
                    { break; }
                selected = playlist.getItem(position);
                if (selected == null || !selected.isDownloadable() || selected.type.isLiveStream())
                    { break; }
                // Each PendingIntent gets its own code from RequestCodes.next, so the play intent
                // and the load intent do not replace one another.
                final int requestCode = RequestCodes.next();
                final Playlist list = playlist;
                final String title = selected.title;
                final Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                if (list != null)
                    { playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", list.id); }
                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193197_PlaylistManager.getKeyPrefix());
                if (title != null && !title.isEmpty())
                    { playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title); }
                final Intent loadIntent = Audio193197_PlaylistManager.newLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);
                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null)
                    {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                    }
                // A bound cache service is called directly; otherwise the service is started with
                // a DOWNLOAD intent carrying the uri, the autoplay flag and the play
                // PendingIntent.
                if (cacheService != null)
                    {
                    cacheService.download(selected.uri, false, true, pendingIntent);
                    }
                else
                    {
                    // Start cache service and queue this item for download
                    serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", selected.uri);
                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(serviceIntent);
                    }
                getEventKey();
                getString(R.string.Audio193197_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193197");
                }
            break;

            // Download only: the same checks as group 11, but autoplay is false and no play intent
            // is built.
            case 12:
                if (playlist == null)
                    { break; }
                selected = playlist.getItem(position);
                if (selected == null || !selected.isDownloadable() || selected.type.isLiveStream())
                    { break; }
                if (cacheService == null)
                    {
                    // Start cache service and queue this item for download
                    serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", selected.uri);
                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                    }
                else
                    {
                    // Service started already; queue the item directly.
                    cacheService.startDownload(selected.uri);
                    }
            break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if (playlist == null || cacheService == null)
                    { break; }
                selected = playlist.getItem(position);
                if (selected != null)
                    { cacheService.cancelDownload(selected.uri); }
            break;

            // Groups 14 and 15 both start playback at the row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                getEventKey();
                getString(R.string.Audio193197_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193197");
            break;

            // Pause acts only when the row is the current track of the playlist the service is
            // playing; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    { // This track is the current one in the playing playlist
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    }
            break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    { // This track is the current one in the playing playlist
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    }
            break;

            // Resets the track to the start. On the playing track the service seeks to 0 and the
            // cached progress is zeroed. On any other track only the cached progress is zeroed,
            // which requires the cache service. The rows redraw only when something was reset.
            case 18:
                if (audioService == null || playlist == null)
                    { break; }
                boolean reset = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    { // This track is the current one in the playing playlist
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        { cacheService.setItemProgress(playlist.getItemUri(position), 0); }
                    reset = true;
                    }
                else if (cacheService != null)
                    {
                    cacheService.setItemProgress(playlist.getItemUri(position), 0);
                    reset = true;
                    }
                if (reset)
                    {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
            break;

            // Delete goes straight to the bound cache service, or starts the service with a DELETE
            // intent carrying the uri.
            case 19:
                if (playlist == null)
                    { break; }
                selected = playlist.getItem(position);
                if (selected == null)
                    { break; }
                if (cacheService == null)
                    {
                    // Start cache service and let it delete the item
                    serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", selected.uri);
                    startService(serviceIntent);
                    }
                else
                    {
                    // Service started already; delete the item directly.
                    cacheService.deleteItem(selected.uri);
                    }
            break;

            default:
                return super.onContextItemSelected(item);
            }
        return true;
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        // retaining is set when the activity is being recreated, and onPause clears it again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Passing -1 means "use the toolbar theme": the accent becomes the theme's text color when the
     * toolbar_theme attribute resolves, and otherwise keeps its current value. The secondary color
     * is derived from the accent. The accent then tints the buttons and times, and the secondary
     * color tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(final int color)
        {
        if (color == -1)
            { // Use the toolbar theme's color, if there is one
            final int themeId = ThemeUtils.resolveResourceId(Audio193197.this, R.attr.toolbar_theme);
            if (themeId != 0)
                { // Toolbar theme resource set; use it
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio193197.this, themeId));
                }
            }
        else
            { accentColor = color; }
        secondaryColor = accentColor;
        final int themeId = ThemeUtils.resolveResourceId(Audio193197.this, R.attr.toolbar_theme);
        if (themeId != 0)
            {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio193197.this, themeId), accentColor);
            }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            { play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            { pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            { title.setTextColor(accentColor); }
        final TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null)
            { current.setTextColor(accentColor); }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            { prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            { nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            { shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            { repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }
        final TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null)
            { total.setTextColor(accentColor); }
        }

    @Override
    protected final void applyColors(final int bgColor, final int accentColor)
        {
        // Set background (content) and accent colors
        if (bgColor != -1)
            {
            // A bgColor of -1 keeps the current background; any other value is stored and painted
            // on the controls bar.
            backgroundColor = bgColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                { controls.setBackgroundColor(backgroundColor); }
            }
        applyThemeColors(accentColor);
        }

    @Override
    public void onCreate(final Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        // The manager has to exist before onStart registers the three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio193197_activity_title);
        // The controls come from a ViewStub. If inflation returns null, the stub is hidden, and
        // every control lookup that follows tolerates a missing view.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
            {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the layout gives the inflated root.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                { stub.setVisibility(View.GONE); }
            }
        if (playButton == null)
            { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null)
            { playButton.setOnClickListener(this); }
        if (pauseButton == null)
            { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null)
            { pauseButton.setOnClickListener(this); }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            { prevButton.setOnClickListener(this); }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            { nextButton.setOnClickListener(this); }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            { shuffleButton.setOnClickListener(this); }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            { repeatButton.setOnClickListener(this); }
        // The layout has to contain the recycler view, because it is used here without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // Restores the track info dialog fields, the status title and the refresh flags. A saved
        // pending item means a lookup was running, which counts as a pending info dialog.
        if (savedInstanceState != null)
            {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                { trackInfoPending = true; }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                { setTrackTitle(statusText); }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        else
            { trackInfoPending = false; }
        final Intent intent = getIntent();
        if (intent != null)
            {
            // The saved value takes priority over the launch intent. Once onServiceConnected or
            // setupAdapter has used the track and reset it to -1, a recreated activity restores -1
            // and does not replay the intent's track.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
            }
        pendingRefresh = false;
        // While the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed playlist is built right away from the resource arrays. While it is busy, the
        // result comes later by broadcast.
        if (!Audio193197_PlaylistManager.isLoadingOrExpanding(this))
            {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193197_track_types,
                    R.array.Audio193197_track_files);
            if (playlistExpandable)
                {
                refreshNeeded = true;
                // The saved copy is accepted up to a day old, unless a track info dialog is
                // showing or pending; then 0 is passed.
                loadPlaylist(!trackInfoShowing && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
                }
            else
                {
                // The fixed playlist gets automatic expansion, the stored modes and the class name
                // as its id. That id is what makes isSamePlaylist match the service's list across
                // screens.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_ID;
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio193197_track_files,
                        R.array.Audio193197_track_titles, R.array.Audio193197_track_descriptions,
                        R.array.Audio193197_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                setupAdapter();
                }
            }
        else
            {
            // Only a fresh start needs the expandable check here; a restored state already brought
            // back both flags.
            if (savedInstanceState == null)
                {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio193197_track_types,
                        R.array.Audio193197_track_files);
                }
            if (Audio193197_PlaylistManager.isExpanding(this))
                { startRefreshSpin(); }
            }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is stored in rotation when a display is available.
        final Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            { rotation = display.getRotation(); }
        // -1 takes the accent from the toolbar theme.
        applyThemeColors(-1);
        }

    @Override
    public void onDestroy()
        {
        // A running lookup is cancelled so its callback does not post dialogs to a destroyed
        // activity; the service reference and the blinker are released too.
        if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            }
        pendingItem = null;
        audioService = null;

        if (progressBlinker != null)
            { progressBlinker.stop(); }

        super.onDestroy();
        }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
        {
        // The write-settings screen has returned. If the permission is now held and a request is
        // pending, the flow continues with the storage permission; otherwise the pending request
        // is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
            {
            if (canWriteSettings())
                {
                if (pendingType != -1 && pendingPosition != -1)
                    { requestStoragePermission(pendingType, pendingPosition); }
                }
            else
                {
                pendingType = -1;
                pendingPosition = -1;
                }
            }
        super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
        {
        // The request code is the pending type, so 1, 2 and 3 apply the matching sound to
        // pendingPosition. An empty result array, as from an interrupted request, counts as a
        // denial. The pending values are cleared after every outcome.
        switch (requestCode)
            {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    { applyRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE); }
            break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    { applyRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION); }
            break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    { applyRingtone(pendingPosition, RingtoneManager.TYPE_ALARM); }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
            }
        pendingType = -1;
        pendingPosition = -1;
        }

    /**
     * This runs on every showDialog, so showDialog(DIALOG_PROGRESS) is what starts the track info
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Refills the info dialog on each showing from the track fields. Artist, album, year,
        // shoutcast and description each hide their heading, divider and text when empty, so a
        // stream shows only title, shoutcast and description.
        if (id == DIALOG_TRACK_INFO)
            {
            if (trackInfoShowing && trackInfoView != null)
                {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackTitle != null && trackTitle.length() > 0)
                        { textView.setText(trackTitle); }
                    else
                        { textView.setText(getString(R.string.track_has_no_title)); }
                    }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                    {
                    if (heading != null)
                        { heading.setVisibility(View.VISIBLE); }
                    if (divider != null)
                        { divider.setVisibility(View.VISIBLE); }
                    if (textView != null)
                        {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (heading != null)
                        { heading.setVisibility(View.GONE); }
                    if (divider != null)
                        { divider.setVisibility(View.GONE); }
                    if (textView != null)
                        { textView.setVisibility(View.GONE); }
                    }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                    if (heading != null)
                        { heading.setVisibility(View.VISIBLE); }
                    if (divider != null)
                        { divider.setVisibility(View.VISIBLE); }
                    if (textView != null)
                        {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (heading != null)
                        { heading.setVisibility(View.GONE); }
                    if (divider != null)
                        { divider.setVisibility(View.GONE); }
                    if (textView != null)
                        { textView.setVisibility(View.GONE); }
                    }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                    {
                    if (heading != null)
                        { heading.setVisibility(View.VISIBLE); }
                    if (divider != null)
                        { divider.setVisibility(View.VISIBLE); }
                    if (textView != null)
                        {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (heading != null)
                        { heading.setVisibility(View.GONE); }
                    if (divider != null)
                        { divider.setVisibility(View.GONE); }
                    if (textView != null)
                        { textView.setVisibility(View.GONE); }
                    }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                    if (heading != null)
                        { heading.setVisibility(View.VISIBLE); }
                    if (divider != null)
                        { divider.setVisibility(View.VISIBLE); }
                    if (textView != null)
                        {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (heading != null)
                        { heading.setVisibility(View.GONE); }
                    if (divider != null)
                        { divider.setVisibility(View.GONE); }
                    if (textView != null)
                        { textView.setVisibility(View.GONE); }
                    }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                    {
                    if (heading != null)
                        { heading.setVisibility(View.VISIBLE); }
                    if (divider != null)
                        { divider.setVisibility(View.VISIBLE); }
                    if (textView != null)
                        {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out. It
                        // only happens when there is a description, which sits in the scroll view.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null)
                            {
                            scroller.post(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            }
                        }
                    }
                else
                    {
                    if (heading != null)
                        { heading.setVisibility(View.GONE); }
                    if (divider != null)
                        { divider.setVisibility(View.GONE); }
                    if (textView != null)
                        { textView.setVisibility(View.GONE); }
                    }
                }
            }
        else if (id == DIALOG_PROGRESS)
            {
            // Picks the lookup for the pending item. A live stream with a new uri starts a
            // StreamInfoTask; a stream already marked bad shows the dialog at once with empty
            // metadata. Assets and files use AssetInfoTask and FileInfoTask.
            final AudioItem item = pendingItem;
            if (item != null)
                {
                if (item.type.isLiveStream())
                    { // Internet stream; read the stream's metadata
                    if (isNewBad7Html(item.uri))
                        {
                        pendingItem = item;
                        final MediaCallbacks.Listener handler = new MediaCallbacks.Listener()
                        {
                        @Override
                        public void onMetadata(final TrackMetadata2 metadata)
                            {
                            showTrackInfo(item, metadata);
                            }

                        @Override
                        public void onError(final String streamUrl, final int code)
                            {
                            // A stream without a usable status page is not asked again.
                            if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE)
                                { lastBad7Html = streamUrl; }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(handler);
                        // The task is stored so that canceling the progress dialog or destroying
                        // the activity can cancel it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                        }
                    else
                        {
                        showTrackInfo(item, TrackMetadata2.empty());
                        }
                    return;
                    }
                pendingItem = item;
                // File and asset lookups report back through this callback, and the fields are
                // written on the UI thread. An empty title falls back to the item's title, and
                // without tags the other fields stay empty.
                final MetadataCallback handler = new MetadataCallback()
                {
                @Override
                public void onMetadataLoaded(final TrackMetadata metadata)
                    {
                    // A null metadata object gives a null title, which falls back to the item
                    // title below, and empty strings for the other fields.
                    final String title = metadata != null ? metadata.title : null;
                    final String album = metadata != null ? metadata.album : "";
                    final String artist = metadata != null ? metadata.artist : "";
                    final String year = metadata != null ? metadata.year : "";
                    trackInfoTask = null;
                    pendingItem = null;
                    if (uiHandler != null)
                        {
                        uiHandler.post(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                removeDialog(DIALOG_PROGRESS);
                                trackTitle = title != null && title.length() > 0 ? title : item.title;
                                trackAlbum = album;
                                trackArtist = artist;
                                trackYear = year;
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                trackInfoShowing = true;
                                showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets open through an AssetFileDescriptor on a background task, and the
                // descriptor has to be opened here on the calling thread.
                if (item.isAsset())
                    { // Asset
                    AssetInfoTask assetTask = new AssetInfoTask(handler);
                    trackInfoTask = assetTask;
                    try
                        {
                        String assetPath = item.uri;
                        String rootPath = (playlist != null ? playlist.folder : null);
                        // Asset paths are relative to the playlist's folder when one is set;
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (rootPath != null && !"".equals(rootPath))
                            { assetPath = rootPath + "/" + assetPath; }
                        // An IOException, for example from a missing asset, clears the lookup and
                        // still shows the dialog with the item's own title and description.
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                    catch (final IOException e)
                        {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null)
                            {
                            uiHandler.post(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                showTrackInfo(item, TrackMetadata2.empty());
                                }
                            });
                            }
                        }
                    return;
                    }
                // File
                FileInfoTask fileTask = new FileInfoTask(handler);
                trackInfoTask = fileTask;
                fileTask.execute(new String[] {item.uri});
                return;
                }
            // With no pending item, the progress dialog closes and the user is told so.
            if (uiHandler != null)
                {
                uiHandler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    removeDialog(DIALOG_PROGRESS);
                    Toast.makeText(Audio193197.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
                }
            // This detail is logged whenever no pending item was present.
            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }




    @Override
    protected Dialog onCreateDialog(final int id)
        {
        // Managed dialogs are built once per id until removeDialog; onPrepareDialog fills them on
        // every showing.
        Dialog dialog = null;
        switch (id)
            {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, where onPrepareDialog and
                // onSaveInstanceState read its fields and scroll position.
                trackInfoView = LayoutInflater.from(Audio193197.this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                       {
                       // Closing the dialog clears trackInfoShowing, so onSaveInstanceState no
                       // longer records it and onCreate does not reopen it.
                       trackInfoShowing = false;
                       }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                       {
                       trackInfoShowing = false;
                       }
                    })
                    .create();
            break;

            case DIALOG_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(Audio193197.this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                        {
                        // Canceling the progress dialog cancels the running lookup and removes the
                        // dialog; with no task running, nothing else happens.
                        if (trackInfoTask != null)
                            {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audio193197.this.removeDialog(DIALOG_PROGRESS);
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

    /** Store the current scroll position here */
    int trackInfoScrollY;

    /**
     * Marks the row as current and starts it in the service with the whole playlist, from position
     * zero. Without a service only the current index changes. The item comes from the adapter, and
     * a missing item stops the method before anything is sent.
     */
    protected void playTrack(final int position)
        {
        Playlist list = playlist;
        if (list != null)
            {
            list.setCurrentIndex(position);
            }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            { item = adapter.getItem(position); }
        if (item == null)
            { return; }
        if (audioService != null)
            {
            // Set service's playlist and start the service
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio193197.this, audioService.getClass());
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateControls take the title from the service
            // again.
            trackTitleView = null;
            if (!serviceBound)
                {
                bindRequested = true;
                // If the service is not yet bound, the play intent also serves as the bind intent,
                // and onServiceConnected refreshes the controls when it arrives.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            else
                { updateControls(); }
            }

        }

    @Override
    public void onStart()
        {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps repeated starts from binding twice before the first connection
        // arrives. Both services are bound together, and onStop unbinds both when a bind was
        // requested.
        if (!serviceBound && !bindRequested)
            {
            bindRequested = true;
            final Intent startIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null, Audio193197.this, AudioService.class);
            startIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null, so every start registers exactly one of each.
        if (audioReceiver == null)
            {
            IntentFilter audioFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                { broadcastManager.registerReceiver(audioReceiver, audioFilter); }
            }
        if (ringtoneReceiver == null)
            {
            IntentFilter ringtoneFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                { broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter); }
            }
        if (playlistReceiver == null)
            {
            IntentFilter playlistFilter = new IntentFilter("com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                { broadcastManager.registerReceiver(playlistReceiver, playlistFilter); }
            }
        // The controls are refreshed from whatever is bound now; if the service is not bound yet,
        // this shows the idle look until onServiceConnected.
        updateControls();
        }

    private Toast toast = null;

    /**
     * One Toast is reused, so quick toggles replace the text shown instead of queuing separate
     * toasts; empty text shows nothing.
     */
    private void showToast(final String text)
        {
        if (text != null && text.length() > 0)
            {
            if (toast == null)
                { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null)
                {
                toast.setText(text);
                toast.show();
                }
            }
        }

    @Override
    public void onClick(final View view)
        {
        if (view != null)
            {
            final int itemId = view.getId();
            final AudioService service = audioService;
            Intent serviceIntent;
            // Play gives the service this playlist and starts it at the playlist's current index,
            // or at 0 without a playlist.
            if (itemId == R.id.play)
                {
                if (service != null)
                    {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventKey();
                    getString(R.string.Audio193197_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193197");
                    }
                }
            else if (itemId == R.id.pause)
                {
                if (service != null)
                    {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    }
                }
            else if (itemId == R.id.stop)
                {
                if (service != null)
                    {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    }
                }
            else if (itemId == R.id.prev)
                {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the rows redraw.
                if (isPlayingThisPlaylist())
                    {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    }
                else
                    {
                    if (playlist != null)
                        {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            { adapter.notifyDataSetChanged(); }
                        }
                    else
                        {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            else if (itemId == R.id.next)
                {
                if (isPlayingThisPlaylist())
                    {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    }
                else
                    {
                    if (playlist != null)
                        {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            { adapter.notifyDataSetChanged(); }
                        }
                    else
                        {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            else if (itemId == R.id.indicator_shuffle)
                {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, showing the
                // matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                else
                    {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
            else if (itemId == R.id.indicator_repeat)
                {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, showing a toast for
                // each step.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                switch (oldRepeatMode)
                    {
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
    public boolean onCreateOptionsMenu(Menu menu)
        {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share always shows as an action with the share icon when shareActionShown is set;
        // otherwise it is removed.
        if (shareActionShown)
            {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
                {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                    {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            { menu.removeItem(R.id.share); }
        // The refresh item is kept only for expandable playlists. A spin requested before the menu
        // existed starts now that the item can be found.
        if (refreshNeeded)
            {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                { startRefreshSpin(); }
            }
        else
            {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
            }
        // The base class's createOptionsMenu gets the inflater and menu last and supplies the
        // return value.
        return super.createOptionsMenu(inflater, menu);
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean handled;
        // The shuffle entries set the mode and still return false, so the superclass also sees
        // them; the repeat entries count as handled only when a playlist exists.
        switch (item.getItemId())
            {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio193197_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193197");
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
                    { handled = false; }
            break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    }
                else
                    { handled = false; }
            break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    }
                else
                    { handled = false; }
            break;

            case R.id.share:
                {
                String text = "";
                // With a prepared service, the share text is the now-playing text (unless it is
                // no_track) plus the current item's shareable uri. Otherwise it is the description
                // of the playlist's current item.
                if (audioService != null && audioService.isPrepared())
                    {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        { text = getString(R.string.listening_to, nowPlaying); }
                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUrl())
                        {
                        if (text.length() > 0)
                            { text = text + " "; }
                        text = text + current.uri;
                        }
                    }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    { text = getTrackDescription(playlist.getCurrentItem()); }
                // Empty text falls back to a listening_to line built from the label for
                // trackIndex.
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                }
            break;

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
                    { startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); }
                handled = true;
            break;

            default:
                handled = false;
            break;
            }
        // Unhandled items, and the shuffle items, go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
        }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Checks the radio entry that matches the stored shuffle mode; a missing submenu
                // or entry is skipped.
                final MenuItem selectedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null)
                { selectedItem.setChecked(true); }
            }
        }
        // Repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Repeat defaults to the off entry, and ONE_TRACK and ALL_TRACKS select their own
                // entries.
                int selectedItemID = R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                case ONE_TRACK:
                    selectedItemID = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    selectedItemID = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                final MenuItem selectedItem = subMenu.findItem(selectedItemID);
                if (selectedItem != null)
                { selectedItem.setChecked(true); }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestart()
        {
        super.onRestart();
        // Only expandable playlists react to a restart. An EXPANDED status from the manager starts
        // a new expansion, and SAVED reloads the file, accepting a copy up to a day old.
        if (playlistExpandable)
            {
            AdManager.refresh();
            final PlaylistStatus status = Audio193197_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                {
                expandPlaylist();
                return;
                }
            if (status == PlaylistStatus.SAVED)
                {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }

    @Override
    public void onPause()
        {
        super.onPause();
        // The list position is stored on every pause, and restoreScrollPosition reads it when the
        // adapter is set up.
        saveScrollPosition();
        retaining = false;
        }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A list with this
     * screen's name, modes and id is set as the loaded playlist before the service starts, and the
     * manager saves the result after expanding. The refresh spinner runs until onPlaylistExpanded
     * or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
        {
        Intent expandIntent = new Intent("com.solsarix.bible.luther.Audio193197.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio193197_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio193197_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193197_track_files);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193197_track_titles);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193197_track_descriptions);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193197_track_types);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpin();
        }

    @Override
    protected void onRestoreInstanceState(final Bundle state)
        {
        super.onRestoreInstanceState(state);
        }

    @Override
    public void onResume()
        {
        super.onResume();
        }

    @Override
    public void onSaveInstanceState(final Bundle outState)
        {
        super.onSaveInstanceState(outState);
        // The keys written here mirror the ones onCreate reads back; the pending item is written
        // only while a lookup is running.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (pendingItem != null)
            {
            outState.putParcelable("GettingTrackInfo", pendingItem);
            }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view, so a recreated info dialog reopens
        // at the same place.
        if (trackInfoShowing && trackInfoView != null)
            {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
                {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        }

    @Override
    public void onStop()
        {
        super.onStop();
        // An expandable playlist is saved on every stop, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio193197_PlaylistManager.isSavingOrExpanding(this))
            { savePlaylist(); }
        if (cacheTask != null)
            {
            cacheTask.cancel(true);
            cacheTask = null;
            }
        // A requested bind is unbound even when its connection has not arrived yet, and both
        // connections are unbound on that basis. Receivers and cached views are released, so
        // onStart rebuilds them.
        boolean bindsMade = bindRequested;
        if (serviceBound || bindsMade)
            {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
            }
        if (cacheBound || bindsMade)
            {
            unbindService(cacheConnection);
            cacheBound = false;
            }
        if (audioReceiver != null)
            {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
            }
        if (ringtoneReceiver != null)
            {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
            }
        if (playlistReceiver != null)
            {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    @Override
    protected final String getActivityType()
        {
        return "Audio";
        }

    @Override
    protected final boolean shouldShowAds()
        {
        // Ads show when the shared gate allows them for the "none" key.
        return adController.isEnabled(this, "none");
        }

    @Override
    protected final void setContentLayout()
        {
        setContentView(R.layout.audio_main);
        }

    @Override
    public final String[] getActivityClasses()
        {
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    public final void loadAds()
        {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as a click on a row that is no longer bound, are ignored.
        if (position < 0)
        { return; }
        playTrack(position);
        getEventKey();
        getString(R.string.Audio193197_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193197");
    }

    @Override
    protected final String getActivityTitle()
        {
        return getString(R.string.Audio193197_activity_title);
        }

    // Controller and receiver references

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Once connected, the service is taken from the binder's reference and the controls are
     * refreshed. A service playlist that is the same playlist as this screen's replaces the local
     * one, so both share one object. An empty service gets this screen's list, and a service
     * holding another playlist keeps it. Any pending auto-play track is then started.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
        {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
            {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                { startBlink(); }
            if (playlist != null && audioService != null)
                {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                    { // Service has a playlist; if it matches this one, use the service's
                    if (playlist.isSamePlaylist(serviceList))
                        {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Update the adapter
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            { adapter.setPlaylist(serviceList); }
                        }
                    }
                else
                    { // Service has no playlist; initialize it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    }
                if (autoPlayTrack >= 0)
                    {
                    // The auto-play track starts when the service is stopped, or paused on another
                    // playlist; either way the request is used up.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        { playTrack(autoPlayTrack); }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                    }
                else if (pendingRefresh)
                    {
                    playTrack(0);
                    pendingRefresh = false;
                    }
                }
            updateModeIndicators();
            }

        @Override
        public final void onServiceDisconnected(ComponentName name)
            {
            // The process holding the service has crashed or been killed.
            serviceBound = false;
            }
        };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PendingTask cacheStatusTask;
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
            {
            // The service switches to the shared cache file, and the entries of this screen's
            // older cache file are merged into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio193197_cache.dat");
            }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
            {
            cacheBound = false;
            // The status task reference is dropped with the connection.
            cacheStatusTask = null;
            }
        };

    private LocalBroadcastManager broadcastManager;
    private Audio193197.AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Audio193197.CacheUpdateTask cacheTask;

    /**
     * Whether the cached copy of a file exists.
     */

    private boolean cachedFileExists(final String path)
        {
        // A missing service or an empty path means no cached file; otherwise the service maps the
        // name to a full path, which is checked on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
        }

    /**
     * Each tick flips the current time between visible and invisible; stopBlink makes it visible
     * again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
    @Override
    public void run()
        {
        if (currentTimeView != null)
            {
            currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
            progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    private int backgroundColor;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private View trackInfoView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The view is looked up on first use and kept; a missing view makes the call do nothing.
     */
    private void setCurrentTime(final String text)
        {
        if (currentTimeView == null)
            { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null)
            { currentTimeView.setText(text); }
        }

    private void setTotalTime(final String text)
        {
        if (totalTimeView == null)
            { totalTimeView = (TextView) findViewById(R.id.time_total); }
        if (totalTimeView != null)
            { totalTimeView.setText(text); }
        }

    private void setTrackTitle(final String text)
        {
        // statusText is recorded even when no title view exists, so the saved state and later
        // checks still see it.
        statusText = text;
        if (trackTitleView == null)
            { trackTitleView = (TextView) findViewById(R.id.track_title); }
        if (trackTitleView != null)
            { trackTitleView.setText(text); }
        }

    /**
     * Reset the seek bar and the current time.
     */

    private void resetProgress()
        {
        // Shared by the Stopped state handling: the seek bar and the current time go back to zero,
        // and the total time is left as it is.
        if (seekBar == null)
            { seekBar = (SeekBar) findViewById(R.id.seekbar); }
        if (seekBar != null)
            { seekBar.setProgress(0); }
        setCurrentTime("0:00");
        }

    /**
     * Update the shuffle and repeat indicators.
     */

    private void updateModeIndicators()
        {
        // Both icons follow the stored modes, not the playlist's fields, so they match what the
        // options menu shows.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
        }

    private Playlist playlist;

    // Button and indicator controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** The player type */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retaining;

    private int autoPlayTrack = -1;
    private boolean pendingRefresh;

    private int rotation = -1;
    private boolean trackInfoShowing;

    /**
     * Save the scroll position of the list.
     */

    private void saveScrollPosition()
        {
        // Stores the first fully visible row, or 0 when none is, in the activity's private
        // preferences. The playlist's player state name and current index are stored with it.
        int listIndex = 0;
        if (layoutManager != null)
            {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                { listIndex = 0; }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
                {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                    {
                    editor.putInt("listIndex", listIndex);
                    Playlist playlist = this.playlist;
                    if (playlist != null)
                        {
                        editor.putString("playerState", playlist.playerState.name());
                        final int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                        }
                    editor.commit();
                    }
                }
            }
        }

    /**
     * Is the current playlist loaded in the service.
     * @return <b>true</b> if it is, <b>false</b> if it is not.
     */

    private boolean isPlayingThisPlaylist()
        {
        // True only when a service is bound, a playlist exists, and isSamePlaylist matches it to
        // the service's list; most playback controls depend on this test.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        }

    /**
     * Can the app change system settings.
     *
     * @return <b>true</b> if it can, <b>false</b> if not.
     */

    private boolean canWriteSettings()
        {
        // Before Android M the write-settings permission does not exist, so it counts as held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        }

    /**
     * Does this device have phone capability?
     * @return <b>true</b> if it does, <b>false</b> if not.
     */

    private boolean hasPhone()
        {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE rules
        // telephony out.
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

    /**
     * Check whether external storage is available.
     *
     * @return <b>true</b> if external storage is mounted, <b>false</b> if not.
     */

    private static boolean isExternalStorageMounted()
        {
        // The external storage state must be exactly "mounted"; read-only and other states fail
        // the check.
        return "mounted".equals(Environment.getExternalStorageState());
        }

    /**
     * Set up the playlist adapter.
     */

    private void setupAdapter()
        {
        // Creates the adapter the first time and afterwards only swaps its playlist, then restores
        // the list position. If the service is already bound, the auto-play track or pending
        // refresh is handled here with the same rules as onServiceConnected.
        if (recyclerView == null)
            { return; }
        if (recyclerView.getAdapter() == null)
            {
            final PlaylistAdapter adapter = new PlaylistAdapter(Audio193197.this, Audio193197.this, Audio193197.this, playlist,
                    R.layout.audio_list_row_audio193197);
            recyclerView.setAdapter(adapter);
            }
        else
            {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                { adapter.setPlaylist(playlist); }
            }
        restoreScrollPosition();
        if (playlist != null && audioService != null)
            {
            if (autoPlayTrack >= 0)
                {
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                    { playTrack(autoPlayTrack); }
                autoPlayTrack = -1;
                pendingRefresh = false;
                }
            else if (pendingRefresh)
                {
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                    { playTrack(0); }
                pendingRefresh = false;
                }
            }
        }

    /**
     * Return the preferences object that stores the audio player options.
     *
     * @return SharedPreferences object for the audio player options.
     */

    private SharedPreferences getPrefs()
        {
        // All screens share this preferences file, so the shuffle and repeat modes carry over
        // between audio screens.
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
        }

    private Playlist.RepeatMode getRepeatMode()
        {
        // loadRepeatMode returns null only when no preferences object is available; otherwise it
        // returns the stored mode or OFF. The playlist and service fallbacks apply only in that
        // null case.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
            {
            if (playlist != null)
                { mode = playlist.repeatMode; }
            else if (audioService != null)
                { mode = audioService.getRepeatMode(); }
            else
                { mode = Playlist.RepeatMode.OFF; }
            }
        return mode;
        }

    private Playlist.ShuffleMode getShuffleMode()
        {
        // The same lookup as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
            {
            if (playlist != null)
                { mode = playlist.shuffleMode; }
            else if (audioService != null)
                { mode = audioService.getShuffleMode(); }
            else
                { mode = Playlist.ShuffleMode.SEQUENTIAL; }
            }
        return mode;
        }

    private Playlist.RepeatMode loadRepeatMode()
        {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
            {
            // The stored name is parsed with valueOf, so the stored value must be a RepeatMode
            // constant name; OFF is used when nothing is stored.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
            }
        return mode;
        }

    private Playlist.ShuffleMode loadShuffleMode()
        {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
            {
            // The stored name must be a ShuffleMode constant name; SEQUENTIAL is used when nothing
            // is stored.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
        return mode;
        }

    /**
     * Restore the list view's scroll position when the adapter is set up.
     */

    private void restoreScrollPosition()
        {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
            {
            // Scrolls to the row that saveScrollPosition stored, or to the first row when nothing
            // is stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                {
                layoutManager.scrollToPosition(listIndex);
                }
            }
        }

    private static boolean initialized = true;

    private static AndromoActivity.AdGate adController = new AndromoActivity.AdGate();

    /** Request code for the WRITE_SETTINGS permission screen */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /** Default playlist file name */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio193197_playlist.json";
    /** Preference key for the shuffle mode */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /** Preference key for the repeat mode */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Used as the builder name for both the fixed and the expanded playlist.
     */
    private static final String PLAYLIST_ID = "Audio193197/playlist_6";

    /**
     * Created with the activity, so the runnables posted to it from the lookup callbacks run on
     * the activity's thread.
     */
    private final Handler uiHandler = new Handler();
    /** Dialog ID for the "getting track info" progress dialog */
    private static final int DIALOG_PROGRESS = 3;

    /** Dialog ID for displaying track information */
    private static final int DIALOG_TRACK_INFO = 2;

    // Progress display

    private boolean progressBlinkOn = false;

    /**
     * Copies the service position into the bar and the time label, showing 0:00 when the position
     * is -1. It posts itself again after 1000 ms while the service plays; the chain ends when
     * playback stops or when onStop sets seekBar to null.
     */
    private final Runnable progressUpdater = new Runnable()
    {
    @Override
    public void run()
        {
        if (audioService != null && seekBar != null)
            {
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1)
                {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
                }
            else
                {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
                }
            if (audioService.isPlaying())
                { // Keep the progress display updated
                seekBar.postDelayed(Audio193197.this.progressUpdater, 1000);
                }
            }
        }
    };

    private boolean shareActionShown = true;

}
