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

public class Audio193292 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean firstStart = true;
    /**
     * Shared by every instance of this activity; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate noticeHelper = new AndromoActivity.AdGate();

    /**
     * Returns "audio_event", built by lowercasing "Audio" and appending the suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connection to the playback service. Its connect callback is where the service's state first
     * reaches the controls and where a pending autoplay request can run, since by then the service
     * exists and usually the playlist does too.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds an AudioService;
            // any other binder type makes these casts throw ClassCastException. audioService can
            // still come out null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A track of this playlist that is already paused when the bind completes gets the
            // same blinking elapsed time that the Paused broadcast starts.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }
            // Needs both the local playlist and the service; if the playlist has not arrived yet,
            // refreshList handles autoplay later when it does.
            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches this one replaces the local copy, so
                // the list shows the service's current index and order. A non-empty but different
                // service playlist is left alone on both sides. A null or empty one is given the
                // local playlist instead.
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        // Every hand-over in this class resets startPosition to 0 and turns
                        // autoResume off; playback then starts only through the explicit requests
                        // below.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // recyclerView is assigned in onCreate, before onStart issues the bind, so
                        // it is set here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Operator precedence makes the test isStopped() || (isPaused() && not this
                // playlist). A stopped service, or one paused on another playlist, starts the
                // requested track; a service that is playing anything, or paused on this list,
                // keeps going. Example: autoPlayTrack 4 with the service paused on this same list
                // plays nothing, and the request is still consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not a track was started, so the request runs at most once
                    // even if the service reconnects later.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Runs outside the playlist check, so the shuffle and repeat icons follow the stored
            // preferences even before a playlist exists.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, and the null checks
            // elsewhere test audioService, not serviceBound.
            serviceBound = false;
        }

    };
    /**
     * Connection to the cache service. audioCacheService, set here, is what CacheSyncTask, the
     * download menu actions and isCachedFileExisting use whenever it is not null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both calls run on every connect, in this order: the shared cache file name is
            // selected before the per-activity file name is passed to mergeAndDelete.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193292_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The observer is dropped with the connection; audioCacheService itself keeps its last
            // reference.
            cacheObserver = null;
        }

    };
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Held so onStop can cancel a running sync and drop the reference.
     */
    private Audio193292.CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PendingTask cacheObserver;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the text last given to setTrackTitle, even when the view is missing. It is compared
     * with the no_track string to decide whether a new title may overwrite it, and it is saved as
     * "StatusText" across recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so each new message replaces the text of the same
     * instance.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and cleared only in onStop, while
     * serviceBound is set once the connection arrives; onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private Playlist playlist;
    /**
     * The ringtone, notification and alarm flags gate the context-menu entries that
     * onCreateItemContextMenu adds and the actions onContextItemSelected runs, so an entry acts
     * only while its flag is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share action in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareOptionEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources describe a playlist that the playlist manager has to build. It
     * gates the refresh action, the save in onStop and the reload in onRestart, and it is kept in
     * the saved state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Index to start once the service and the playlist are both present, or -1 for none; taken
     * from the saved state or from the "AutoPlayTrack" intent extra.
     */
    private int autoPlayTrack = -1;
    /**
     * Passed to TrackLabels.getLabel for the fallback share text when nothing better describes the
     * track.
     */
    int currentIndex = -1;
    /**
     * Remember a set-as request while a permission dialog, a permission request or the settings
     * screen is open. Code 1 is ringtone, 2 notification sound and 3 alarm; -1 in either field
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configChanging;
    /**
     * Each tick flips the elapsed-time label between visible and invisible. blinkVisible starts
     * false, so the first tick hides the label and the second shows it. Nothing happens while the
     * label has not been looked up yet.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Refresh entry of the options menu, or null when the menu is not built or has no refresh
     * entry; expanding its action view serves as the busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu starts it then, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh entry stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; the metadata callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Polls the playback position once a second. It reschedules itself only while the service
     * reports playing, so after a pause or stop the loop ends on its next run until updateControls
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 stands for no known position; the bar is still given that value while the
                    // label reads 0:00.
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Looks the seek bar up again on each call because onStop clears progressBar. When the service
     * plays this playlist, the bar is enabled and filled from the service. Otherwise every control
     * returns to the empty state and the list rows are drawn again against that state.
     */
    private void updateControls() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                // Duration and position are read only once the service is prepared; before that
                // the bar is just set to 0.
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it reads no_track, so a
                    // title or error text set by a broadcast is not overwritten by
                    // getNowPlayingText.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop while playing.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }
                // A new listener is set on every call and replaces the previous one.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set from code also reaches this
                        // listener, with fromUser false. The seek goes to the service only while
                        // it plays this playlist, but the time label follows the thumb in either
                        // case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // updatePlayPauseButtons checks the playlist again, so the pause button appears
                // only while this list is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so the text reaches onSaveInstanceState even
     * when the view is not there.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service playing a different playlist gives showPause false, so this screen
        // shows its play button. Whenever both buttons are found, exactly one of them ends up
        // visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both time setters look their view up lazily, cache it, and do nothing when the layout has no
     * such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Zeroes the bar and the elapsed time but leaves the total time label as it was.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * OFF uses the plain repeat icon in accentColor, ONE_TRACK uses the repeat-one icon in
     * primaryColor, and ALL_TRACKS ends with the plain icon in primaryColor through the common
     * call after the switch. The default branch tints and returns on its own.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int iconColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        // Both modes come from the stored preferences first, so the icons can be drawn before any
        // playlist or service exists.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A null TelephonyManager counts as having phone service. Only a device reporting
     * PHONE_TYPE_NONE returns false, which removes the ringtone entry and blocks the ringtone
     * action.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager service to read the named JSON file. The answer comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist. onCreate and onRestart pass one day as the maximum age; onCreate passes 0
     * while a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.solsarix.bible.luther.Audio193292.PlaylistManager.action.LOAD", null, this, Audio193292_PlaylistManager.class);
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193292_playlist.json");
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The intent carries only the file name. The playlist itself reaches the manager through its
     * static setPlaylist, which has to run before startService.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.solsarix.bible.luther.Audio193292.PlaylistManager.action.SAVE", null, this, Audio193292_PlaylistManager.class);
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193292_playlist.json");
        Audio193292_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Fills the track-info fields for a live stream. TrackMetadata2.empty() is compared by
     * identity, so only that exact sentinel counts as no data. Example: title "Radio" with
     * description "News" gives "Radio", two line separators, then "News". The stream block has
     * five lines (status, current and unique listeners, peak, max, bitrate) with no separator
     * after the last.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcast;
        if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
            String sep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online; each statistics line
            // is a string resource with its number filled in.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
            shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + sep;
            shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + sep;
            shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + sep;
            shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared because the track info fields are shared with file
        // tracks, and values left from an earlier file lookup would otherwise show in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the stream lookup's metadata callback. The task and the pending item are cleared
     * at once. Removing the progress dialog and showing TRACK_INFO are posted to the handler, so
     * they run on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DialogIndexes.PROGRESS);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogIndexes.TRACK_INFO);
                    // The label logged depends on whether isNewTrackHtml still allows a status
                    // page lookup for the uri.
                    Analytics.logDetail("Audio", "Show Track Info", isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }

            });
        }
    }

    /**
     * Updates the local list first and then the service's list, so both end with the same mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist listForService = null;
        if (audioService != null) {
            listForService = audioService.getPlaylist();
        }
        if (listForService != null) {
            listForService.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the local one, or
            // when there is no local list. When both already share an order, for example because
            // they are the same instance shuffled just above, a second shuffle would make them
            // differ.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !listForService.hasSameOrder(this.playlist) : true)) {
                listForService.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is stored before the toast shows;
                // getShuffleMode reads it back from this key.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the shuffle button shows a toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int iconColor;
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = accentColor;
                    break;
                // SHUFFLE keeps whatever drawable the view already has and only changes its tint
                // to primaryColor.
                case SHUFFLE:
                    iconColor = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applied to the service, the local list, the icon and the "REPEAT_MODE" preference, in that
     * order; getRepeatMode reads the preference first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The manager gets only an empty playlist shell holding name, id and modes, plus the resource
     * array ids for files, titles, descriptions and track types, and it builds the tracks itself.
     * With SAVE_AFTER_EXPANDING it also writes the JSON file. The reply is PLAYLIST_EXPANDED, or
     * ERROR with status ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.solsarix.bible.luther.Audio193292.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193292_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193292/playlist_38";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        // The id is the class name, the same id onCreate gives a playlist it builds directly.
        builder.id = this.getClass().getName();
        Audio193292_PlaylistManager.setPlaylist(builder.build());
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193292_track_files);
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193292_track_titles);
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193292_track_descriptions);
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193292_track_types);
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193292_playlist.json");
        serviceIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Uses the activity's own preferences, not the file that getPrefs opens; with nothing stored,
     * the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that case is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and the current index are stored beside the scroll
                        // row under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only hands it the new playlist, then restores the
     * saved scroll row. Autoplay is handled here as well because the playlist may arrive after the
     * service has connected; the rule matches onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193292));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        this.restoreListPosition();
        // Without both the playlist and the service, autoPlayTrack and autoPlayFirst stay as they
        // are for onServiceConnected to use.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the service stopped plays track 2; with the
                // service playing, nothing starts. In both cases the request is cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a first-track request there is nothing to do, and returning here skips
                // the reset below.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Moves the local index first, so the list and later saves see it even if nothing plays.
     * Playing needs an adapter row at that index and a service reference. The service then
     * receives this playlist with a zero start position and a play intent naming the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropped so that the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            // serviceBound can be false while audioService still holds the reference from before a
            // disconnect. The play intent is then reused to bind again, and onServiceConnected
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and phone service for ringtones only; each failure shows its own toast.
     * SetRingtoneService does the work and receives the item, the playlist folder and the ringtone
     * type.
     */
    private void setAudioAs(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(Audio193292.this, SetRingtoneService.class);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * -1 asks for a colour taken from the toolbar theme's text colour; when that theme attribute
     * resolves to 0, primaryColor keeps its earlier value. accentColor starts equal to
     * primaryColor and is replaced by a secondary colour derived from it whenever the theme
     * resolves.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int primaryThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (primaryThemeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryThemeRes));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int accentThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (accentThemeRes != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentThemeRes), primaryColor);
        }
        // Play, pause, previous, next, the title and both time labels take primaryColor, while the
        // shuffle and repeat indicators take accentColor; updateShuffleIcon and updateRepeatIcon
        // later recolour those two by mode.
        ImageView currentButton = (ImageView) findViewById(R.id.play);
        if (currentButton != null) {
            currentButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        currentButton = (ImageView) findViewById(R.id.pause);
        if (currentButton != null) {
            currentButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentText = (TextView) findViewById(R.id.track_title);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }
        currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }
        currentButton = (ImageView) findViewById(R.id.prev);
        if (currentButton != null) {
            currentButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        currentButton = (ImageView) findViewById(R.id.next);
        if (currentButton != null) {
            currentButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        currentButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (currentButton != null) {
            currentButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        currentButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (currentButton != null) {
            currentButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        currentText = (TextView) findViewById(R.id.time_total);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }
    }

    /**
     * True only when both exist and isSamePlaylist matches. It guards every broadcast in
     * AudioServiceReceiver and decides whether the buttons act on the service or on the local
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null)) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                // If the service holds the old local list, only the player state is copied into
                // newPlaylist. If it holds anything else, the current index also has to be carried
                // over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing an unrelated playlist is left untouched and is not handed
                    // newPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item being
                    // played; otherwise the item is searched for in newPlaylist, first by identity
                    // and then by uri. Example: service index -1, current uri "u", and newPlaylist
                    // holds "u" at 5, so newPlaylist's current index becomes 5; with no current
                    // item the index stays -1 and nothing is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False when the service is missing or the name is null or empty; otherwise the cache
     * service's path for the name is checked on disk.
     */
    private boolean isCachedFileExisting(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * A stored value must name a RepeatMode constant, or valueOf throws IllegalArgumentException;
     * with no stored value, the default is OFF.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same rule as for repeat, with "PLAYLIST_MODE" as the key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private SharedPreferences getPrefs() {
        // The file name is built from the package and "AudioActivity", not from this class's name.
        return this.getSharedPreferences("com.solsarix.bible.luther" + "." + "AudioActivity", MODE_PRIVATE);
    }

    /**
     * The fallbacks to the playlist, then the service, then OFF apply only when getPrefs yields
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null) {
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
     * Same order of sources as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null) {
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
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(stringResId);
    }

    /**
     * With no menu yet, the request is kept in refreshSpinning; onCreateOptionsMenu acts on it,
     * and the saved state carries it over recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            // the menu is not ready yet; start once it is created
            refreshSpinning = true;
        }
    }

    /**
     * Clears refreshSpinning even without a menu item, so a deferred start does not fire later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Started for a paused track of this playlist from three places: binding, the Paused broadcast
     * and the loaded-playlist handler.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The label is made visible again after stopping, so a stop that lands on an invisible tick
     * does not leave the time hidden.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text. Title "T", artist "A", album "L" gives "T (A, L)"; title "T" with
     * only year "Y" gives "T (Y)". With hasShareableUrl the uri follows after a space; with no
     * title the uri alone is used. A non-empty result is wrapped in listening_to; a null
     * item gives "".
     */
    private String describeItem(AudioItem item) {
        String label = "";
        if (item != null) {
            String name = item.title;
            if ((name != null) && (name.length() > 0)) {
                label = name;
                String artistName = item.artist;
                String albumTitle = item.album;
                String trackYear = item.year;
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    // With an artist present, album and year follow it, each after ", ". Example:
                    // title "T", artist "A", year "Y" and no album give "T (A, Y)". Without an
                    // artist, the album leads instead.
                    if (hasArtist) {
                        label += artistName;
                        if (hasAlbum) {
                            label += ", " + albumTitle;
                        }
                        if (hasYear) {
                            label += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        label += albumTitle;
                        if (hasYear) {
                            label += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        label += trackYear;
                    }
                    label += ")";
                }
                // The uri is appended only in the titled branch; an untitled item uses its uri
                // whether or not hasShareableUrl is true.
                if (item.hasShareableUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    label = uri;
                }
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : label;
    }

    /**
     * The parameter accentColor shadows the field of the same name and is passed to
     * applyThemeColors as the primary colour source, where -1 means take it from the toolbar
     * theme. A color of -1 leaves the controls background unchanged.
     */
    @Override
    protected final void applyColors(int color, int accentColor) {
        if (color != -1) {
            this.musicControlsColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the result is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * closing the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The request code passed to requestPermissions equals the type, 1 to 3, so
     * onRequestPermissionsResult can tell the sound type, and the track comes from
     * pendingTrackIndex. The pending fields stay set while a dialog or permission request is open.
     * They are cleared after the action runs or on a negative answer.
     */
    private void requestSetAs(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals the type here, as it was stored
                                // above.
                                ActivityCompat.requestPermissions(Audio193292.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        // The permission is held, so the type maps to a RingtoneManager constant and the action
        // runs now. Example: type 2 with index 7 sets track 7 as the notification sound.
        switch (type) {
            case 1:
                setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAs(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks for confirmation, then opens the system screen that lets this package write settings,
     * with request code 50. On return, onActivityResult checks the permission itself, ignoring the
     * result code, and calls requestSetAs with the stored type and index.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        Audio193292.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * False for a null uri and for the uri whose status page lookup last failed, which
     * lastBad7Html holds.
     */
    private boolean isNewTrackHtml(String sourceUrl) {
        return (sourceUrl != null) && (!sourceUrl.equals(this.lastBad7Html));
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Background task that brings the cache service's record for each track in line with the cache
     * preferences, the files on disk and the current playback state. doInBackground returns
     * whether it changed anything, and onPostExecute then redraws the list. activity must be
     * assigned before execute, since it is dereferenced without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio193292 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didStuff = false;
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                // With caching off, every downloaded mark is dropped even when the file is still
                // on disk.
                boolean doKeepCachedFiles = CachePreferences.isCacheEnabled();
                boolean doAutoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // Playback marks are set only for this playlist; when the service plays
                    // another list, no track here is treated as current.
                    boolean isPlayingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(playingItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A track marked downloaded keeps the mark only while caching is
                                // on and its file exists; otherwise the mark is removed.
                                if (cacheItem.downloaded) {
                                    if (!(doKeepCachedFiles && this.activity.isCachedFileExisting(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        didStuff = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (doKeepCachedFiles && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    didStuff = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading when auto-download is on, but
                                // only downloadable items that are not live streams.
                                if (doAutoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    didStuff = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, depending
                            // on isStreaming, and PAUSED while paused. In any other state its mark
                            // is left as it is and the loop moves on.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState playingState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemState(uri, playingState);
                                didStuff = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only the downloaded flag and the DOWNLOADED
                    // state are reconciled, by the same rules as above.
                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (doKeepCachedFiles && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (doKeepCachedFiles && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didStuff = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return didStuff;
        }

        /**
         * result is the Boolean from doInBackground; a cancelled task never redraws the list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean stuffDone = (Boolean) result;
            if (!isCancelled() && stuffDone && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Receives the playback service's local broadcasts for the five actions registered in onStart.
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value, including null.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    // Preparing shows the new title and the pause button at once, with progress at
                    // zero until Playing arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped player clears the title to "" unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateControls refills the bar from the service and restarts the progress
                    // loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: with the service stopped and "Song A" shown,
                // a new text "Song B" clears the title to "" instead of showing it.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot and stays there until another title
                // arrives.
                String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives the playlist manager's replies for the actions registered in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares the service against the
                // old local list. The service gets the new list when it held none or held that old
                // list.
                boolean keepServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio193292_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is saved back at once; the expanded branch skips this
                    // because the manager saves after expanding.
                    savePlaylist();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Same blink rule as when the service is bound.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            }
            else if ("com.solsarix.bible.luther.Audio193292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is built from the resources
                // instead.
                expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio193292_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner does not outlive
                // the request.
                stopRefreshAnimation();
            }
            else if ("com.solsarix.bible.luther.Audio193292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.solsarix.bible.luther.Audio193292.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has a response, which stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193292_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show depends on noticeHelper.isEnabled with the key "none".
        return noticeHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The banner is also loaded in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // track info) and its item id is the track index; onContextItemSelected decodes both. An
        // invalid index gets no entries.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in setAudioAs.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getString(R.string.Audio193292_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193292");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and player state are written on every pause.
        this.saveListPosition();
        configChanging = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. If the permission was granted, the
        // stored request runs again through requestSetAs, which may still ask for storage
        // permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSetAs(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int grantResults[]) {
        // Request codes 1 to 3 are the set-as types used by requestSetAs. An empty grantResults,
        // as on an interrupted request, counts as denied. The pending fields are cleared in every
        // case, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the control buttons that onCreate registered with this listener.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local playlist to the service first and starts the
                    // local current index, or 0 when there is no playlist, so the play button
                    // switches the service to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    eventName();
                    getString(R.string.Audio193292_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193292");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this list; otherwise they
                // only move the local current index and redraw the list, without playing anything.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast each time.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action; -1 means the item is not
        // a track entry and goes to the base class. Groups 11 to 19 are handled here but are not
        // added by onCreateItemContextMenu.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Track info only records the item and shows the PROGRESS dialog; onPrepareDialog then
            // starts the lookup.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        showDialog(DialogIndexes.PROGRESS);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound first needs permission to write settings, and then
                        // storage permission inside requestSetAs.
                        if (canWriteSettings()) {
                            requestSetAs(1, index);
                        }
                        else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(2, index);
                        }
                        else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(3, index);
                        }
                        else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                // An empty description falls back to a label looked up by
                                // currentIndex, not by the selected index.
                                String listeningTo = message.length() == 0
                                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentIndex)) : message;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The play intent names the playlist id and the manager prefix, and it carries a
                // second PendingIntent that loads the saved playlist; each PendingIntent gets its
                // own code from RequestCodes.next(). Without a bound cache service, the same
                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                case 11:
                    // download the track and play it when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                            int requestCode = RequestCodes.next();
                            Playlist playlistRef = this.playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                            if (playlistRef != null) {
                                serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", playlistRef.id);
                            }
                            serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193292_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                serviceIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio193292_PlaylistManager.createLoadIntent(this, "Audio193292_playlist.json");
                            serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                eventName();
                                getString(R.string.Audio193292_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio193292");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download only, limited to downloadable non-stream items; it works
                        // whether or not the cache service is bound.
                        if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                // Both groups play the track the same way a row click does.
                case 15:
                    playTrack(index);
                    eventName();
                    getString(R.string.Audio193292_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193292");
                    break;
                case 16:
                    // Pause and stop act only when the index is the current track of the playlist
                    // the service is playing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // reset the saved playback progress of the track
                    if ((audioService != null) && (playlist != null)) {
                        boolean shouldRefresh = false;
                        // For the current track of the active list the player also seeks to 0. For
                        // any other track only the stored progress in the cache is zeroed, which
                        // needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            shouldRefresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            shouldRefresh = true;
                        }
                        if (shouldRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes straight to the bound cache service, or out as a
                            // DELETE intent when it is not bound.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // refreshMenuItem is assigned only here, once the menu is inflated.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is forced onto the action bar with the share icon.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only when needRefreshAction is set, and a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns whatever the base class's createOptionsMenu returns for this inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.refresh:
                // The scroll row is saved before expansion rebuilds the list.
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio193292_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193292");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // Share text prefers the service's now-playing text, skipped when it is "no
                // track", plus the item uri when hasShareableUrl is true. Next comes the local list's
                // current item, then a label looked up by currentIndex.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUrl())) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                // When nothing else was found, the share text falls back to a label for
                // currentIndex.
                if (message.length() == 0) {
                    String channelName = TrackLabels.getLabel(this, currentIndex);
                    message = getString(R.string.listening_to, channelName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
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
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle and repeat radio entries matching the current
        // modes are checked.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                MenuItem subMenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = submenu.findItem(subItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ids of the managed dialogs shown with showDialog and closed with removeDialog.
     */
    private class DialogIndexes {

        private static final int PROGRESS = 3;
        private static final int TRACK_INFO = 2;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views, restores the saved state, reads an autoplay request and starts
        // getting the playlist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio193292_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own root id instead of taking the stub's
            // id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton controlButton = (ImageButton) findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton) findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks elsewhere, so the layout has to provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending is true when the info dialog was showing or a lookup was running;
            // either case keeps the playlist load below from using the one-day limit.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the PROGRESS lookup had not finished when the state was saved.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
            // A refresh spinner requested before recreation starts again when the menu is built.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A saved value wins over the intent extra, so a request that was already consumed,
            // and saved as -1, does not replay after rotation.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : startIntent.getIntExtra("AutoPlayTrack", -1));
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is requested from it and comes back
        // through PlaylistManagerReceiver; otherwise the playlist is built here from the four
        // resource arrays and shown at once.
        if (!Audio193292_PlaylistManager.isRunning(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193292_track_types, R.array.Audio193292_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is one day normally and 0 while the track info dialog is being
                // restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193292/playlist_38";
                builder = builder.addTracks(this, R.array.Audio193292_track_files, R.array.Audio193292_track_titles, R.array.Audio193292_track_descriptions, R.array.Audio193292_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // the playlist manager is already working; its broadcasts deliver the playlist
            if (savedInstanceState == null) {
                // A fresh start recomputes both flags; after recreation the saved values stay.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193292_track_types, R.array.Audio193292_track_files);
            }
            // A running expansion shows the spinner again.
            if (Audio193292_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives the control colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Audio193292.DialogIndexes.PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets the pending
                // item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DialogIndexes.PROGRESS);
                        }
                    }

                });
                return progressDialog;
            case Audio193292.DialogIndexes.TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so the dialog no
                                // longer counts as showing when the state is saved.
                                Audio193292.this.showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio193292.this.showingTrackInfo = false;
                    }

                }).create();
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is about to show.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Audio193292.DialogIndexes.TRACK_INFO:
                // Each section hides its heading, divider line and text when its value is empty,
                // and otherwise shows them with the value.
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            // An empty or null title shows the track_has_no_title string.
                            tv.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ?
                                this.trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }
                        // artist
                        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(this.trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        // album title
                        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(this.trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        // year
                        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(this.trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        // shoutcast stream
                        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(this.trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        // description
                        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(this.trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The saved scroll offset is restored in a runnable posted to
                                    // the scroll view, so it runs after this preparation has
                                    // returned.
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, Audio193292.this.trackInfoScrollY);
                                        }

                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case Audio193292.DialogIndexes.PROGRESS:
                // Starts the metadata lookup for pendingTrackItem and picks a task by track kind:
                // StreamInfoTask for a live stream, AssetInfoTask for an asset and FileInfoTask
                // for anything else. The lookup result closes this dialog and opens TRACK_INFO.
                final AudioItem pendingItem = this.pendingTrackItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A stream whose uri already failed a status lookup is not asked again; it
                        // shows its title and description with no stream statistics.
                        if (isNewTrackHtml(pendingItem.uri)) {
                            this.pendingTrackItem = pendingItem;
                            MediaCallbacks.Listener streamListener = new MediaCallbacks.Listener() {

                                @Override
                                public void onMetadata(TrackMetadata2 result) {
                                    showTrackInfo(pendingItem, result);
                                }

                                @Override
                                public void onError(String streamUrl, int code) {
                                    // A missing or unusable status page marks the uri as failed,
                                    // so it is not requested again next time.
                                    if ((code == StreamInfoTask.ERROR_BAD_PAGE) || (code == StreamInfoTask.ERROR_NO_PAGE)) {
                                        lastBad7Html = pendingItem.uri;
                                    }
                                }

                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { pendingItem.uri });
                        }
                        else {
                            showTrackInfo(pendingItem, TrackMetadata2.empty());
                        }
                        break;
                    }
                    this.pendingTrackItem = pendingItem;
                    // Shared by the asset and file tasks; the dialog work is posted to the
                    // handler, and null metadata gives empty artist, album and year.
                    MetadataCallback metadataListener = new MetadataCallback() {

                        @Override
                        public void onMetadataLoaded(final TrackMetadata metadata) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DialogIndexes.PROGRESS);
                                        trackInfoTitle = pendingItem.title;
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DialogIndexes.TRACK_INFO);
                                    }

                                });
                            }
                        }

                    };
                    if (pendingItem.isAsset()) {
                        AssetInfoTask metadataTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = metadataTask;
                        try {
                            String path = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3" from the
                            // assets; a null or empty folder uses the uri as it is.
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DialogIndexes.PROGRESS);
                                        Toast.makeText(Audio193292.this, R.string.error_unable_to_parse_track_metadata, Toast.LENGTH_LONG).show();
                                    }

                                });
                            }
                        }
                        break;
                    }
                    FileInfoTask metadataTask = new FileInfoTask(metadataListener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[] { pendingItem.uri });
                }
                else {
                    // With no pending item, the dialog is closed with an error toast and the
                    // failure is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(DialogIndexes.PROGRESS);
                                Toast.makeText(Audio193292.this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
                            }

                        });
                    }
                    Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup and stops the blink timer before the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Track info dialog state, filled by the lookups and carried through the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri whose status page lookup last failed; isNewTrackHtml uses it to skip asking again.
     */
    volatile String lastBad7Html;
    boolean showingTrackInfo;
    private View trackInfoView;
    private int musicControlsColor;

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the activity comes back from stopped, an expanded playlist is expanded again and a
        // saved one is reloaded with a one-day age limit; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio193292_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // autoPlayTrack is saved as it stands, which is -1 once it has been consumed.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // stored value is kept.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // onCreate reads these back under the same keys.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together only when no player bind is in progress or done, so
        // repeated onStart calls do not stack connections.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // already running.
            Intent startServiceIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playerConnection, BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so registrations and removals stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193292.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever service state is already known, before the connection
        // arrives.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only an expandable playlist, and only when the manager is not already saving.
        if (this.playlistExpandable && !Audio193292_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding is read before the player flags are reset because the cache service was
        // bound in the same step, so a cache bind still in progress is unbound too.
        boolean bindPending = serviceBinding;
        if (this.serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || bindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.progressBar = null;
        // Clears the spinner and any deferred spinner request.
        this.stopRefreshAnimation();
    }

}
