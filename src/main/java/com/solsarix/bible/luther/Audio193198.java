/*
 * Shows one playlist of audio tracks in a list above play, pause, previous, next, shuffle and
 * repeat controls. Playback goes through a bound AudioService, and download work goes through a
 * bound AudioCacheService. The playlist is either built at once from string-array resources or,
 * when Playlist.isExpandable says so, loaded and expanded by Audio193198_PlaylistManager, whose
 * broadcasts reach PlaylistManagerReceiver and replace the activity's playlist. Service state
 * reaches the controls through AudioServiceReceiver, which acts only while
 * isCurrentPlaylistPlaying holds, and through updatePlayerControls, which runs again after
 * binding, track starts and playlist loads. Shuffle and repeat modes live in shared preferences
 * and are pushed to both the local and the service playlist.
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
 * Activity that lists one playlist's tracks above a row of player controls. It binds to
 * AudioService for playback and keeps local broadcast receivers only between onStart and onStop.
 * Its own playlist object and the service's playlist can differ, so isSamePlaylist decides whether the
 * controls reflect playback.
 */
public class Audio193198 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; shouldShowAds asks it with the key "none" whether
     * ads apply.
     */
    private static AndromoActivity.AdGate adManager = new AndromoActivity.AdGate();
    /**
     * Background colour last given to applyColors; it changes only when that colour is not -1.
     */
    private int layoutColor;
    /**
     * Mirrors the text last passed to setTrackTitle and is saved in the instance state.
     * updatePlayerControls and the receivers compare it with the no_track string to decide whether
     * the title may be replaced.
     */
    private String statusText;
    /**
     * Resolved from the binder in onServiceConnected and cleared in onDestroy. Most methods test
     * it for null, because playback commands can only be sent once a connection has delivered the
     * service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache connection's onServiceConnected and either onServiceDisconnected or
     * onStop; onStop reads it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * May stay null while binding is pending; several context menu actions then start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; when its task finishes with changes, the adapter is
     * redrawn.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled from the track fields in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved from the live view and restored after
     * recreation so the description keeps its position.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below hold what dialog 2 shows; showTrackInfo or the metadata
     * callback writes them, onSaveInstanceState saves them, and onCreate restores them so the
     * dialog can be rebuilt.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable so a recreated activity knows a request was in flight, and it is cleared once
     * results arrive or the progress dialog is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it, and
     * result callbacks null it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri whose status page last failed. The stream task's error callback writes it, and being
     * volatile, that write is visible to whichever thread next calls isDifferentFromLast.
     */
    volatile String lastBad7Html;
    /**
     * True when the track resources need expansion by the playlist manager; then onStop saves the
     * playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service are available, in
     * refreshList or onServiceConnected, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs, and null again
     * when refresh is not needed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation should run. It stays true when the animation was
     * requested before the menu existed, so onCreateOptionsMenu can start it late; it is also
     * saved in the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it from
     * Playlist.isExpandable.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 should be showing; its OK and cancel listeners clear it. onCreate reads
     * the restored value to choose a zero age limit for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Activity's own playlist. onServiceConnected may replace it with the service's object when
     * both are the same list, after which changes through either reference reach both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel for the share fallback text; starts at -1.
     */
    int currentIndex = -1;
    /**
     * Permission slot (1 ringtone, 2 notification, 3 alarm) and playlist index awaiting a
     * permission answer; -1 means nothing is pending. onActivityResult and
     * onRequestPermissionsResult read them back after the asynchronous prompts.
     */
    private int pendingRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast object reused by showToast, so each new message replaces the text on the same
     * toast.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same fixed value and are replaced in applyThemeColors, which
     * onCreate calls. tintColor colours the main controls and active indicators, indicatorColor
     * the inactive shuffle and repeat indicators.
     */
    private int tintColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and cleared only in onStop, so onStart does
     * not bind twice, and onStop knows a bind was requested even if no connection ever arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context menu entries are added and whether their selections act; the
     * three sound entries start off, sharing starts on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink; each blinker tick shows the time when true, hides it when
     * false, then flips the phase.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so its posts run on the thread that created the activity; used to
     * move track info results there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index requested through the AutoPlayTrack extra or saved state; -1 means none. It is
     * consumed once, in refreshList or onServiceConnected, whichever first finds both the playlist
     * and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, adopts the service's playlist when it is the same list, or hands the activity's
     * playlist to a service that holds none, then honours any auto-play request and refreshes the
     * mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder that wraps the AudioService. The checks below allow
            // the resolved service to be null.
            Audio193198.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Marked bound before anything below calls playTrack, so playTrack refreshes the
            // controls instead of binding again.
            Audio193198.this.serviceBound = true;
            // Runs before the playlist swap below, so it reflects whatever the service held at
            // connect time; it is not called again here after the swap.
            Audio193198.this.updatePlayerControls();
            // A paused track of this playlist starts the blinking time display, the same as a
            // Paused state broadcast does.
            if (Audio193198.this.audioService != null && Audio193198.this.isCurrentPlaylistPlaying() && Audio193198.this.audioService.getState() == AudioService.PlaybackState.Paused)
            {
                Audio193198.this.startTimeBlink();
            }

            if (Audio193198.this.playlist != null && Audio193198.this.audioService != null)
            {
                Playlist servicePlaylist = Audio193198.this.audioService.getPlaylist();
                // An empty or missing service playlist leads to the hand-over in the else branch.
                // A different, non-empty list in the service is left alone and this activity's
                // controls stay idle.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (Audio193198.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Taking the service's object means the list and the service read the same
                        // current index and player state from then on.
                        Audio193198.this.playlist = servicePlaylist;
                        // Every place that attaches a playlist to the service also zeroes
                        // startPosition and turns auto-resume off. Keep these three steps
                        // together.
                        Audio193198.this.audioService.startPosition = 0;
                        Audio193198.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio193198.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    Audio193198.this.audioService.setPlaylist(Audio193198.this.playlist);
                    Audio193198.this.audioService.startPosition = 0;
                    Audio193198.this.audioService.setAutoResume(false);
                }

                // An explicit track takes precedence over autoPlayPending. The track is started
                // only when the service is stopped, or paused on a different playlist; a service
                // paused on this same list stays paused. Either way both requests are dropped
                // afterwards.
                if (Audio193198.this.autoPlayTrack >= 0)
                {
                    if (Audio193198.this.audioService.isStopped() || Audio193198.this.audioService.isPaused() && !Audio193198.this.playlist.isSamePlaylist(Audio193198.this.audioService.getPlaylist()))
                    {
                        Audio193198.this.playTrack(Audio193198.this.autoPlayTrack);
                    }
                    Audio193198.this.autoPlayTrack = -1;
                    Audio193198.this.autoPlayPending = false;
                }
                else if (Audio193198.this.autoPlayPending)
                {
                    // Starts from index 0 without the stopped or paused check that refreshList
                    // applies before doing the same.
                    Audio193198.this.playTrack(0);
                    Audio193198.this.autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are refreshed at the end of every connect, after any
            // playlist change above.
            Audio193198.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared here; serviceBinding and audioService keep their values
            // until onStop and onDestroy respectively.
            Audio193198.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Audio193198.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio193198.this.cacheBound = true;
            // The shared cache file is selected before the activity-specific file name is handed
            // to mergeAndDelete; both calls run on every connect.
            Audio193198.this.cacheService.selectCacheFile("audio_cache.dat");
            Audio193198.this.cacheService.mergeAndDelete("Audio193198_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // trackInfoLoader is cleared together with the flag.
            Audio193198.this.cacheBound = false;
            Audio193198.this.trackInfoLoader = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Runs once per blinker tick; before the time view has been looked up it does nothing and
        // the phase does not advance.
        @Override
        public final void run()
        {
            if (Audio193198.this.currentTimeView != null)
            {
                TextView view;
                int visibility;
                if (Audio193198.this.timeBlinkOn)
                {
                    view = Audio193198.this.currentTimeView;
                    visibility = View.VISIBLE;
                }
                else
                {
                    view = Audio193198.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio193198.this.timeBlinkOn = !Audio193198.this.timeBlinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. The runnable reposts itself on the seek bar
     * only while isPlaying is true, so the chain ends on its own when playback stops and is
     * started again from updatePlayerControls.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio193198.this.audioService != null)
            {
                if (Audio193198.this.seekBar != null)
                {
                    int position = Audio193198.this.audioService.getCurrentPosition();
                    // A position of -1 means none is available; the bar then receives -1 and the
                    // label shows 0:00.
                    if (position != -1)
                    {
                        Audio193198.this.seekBar.setProgress(position);
                        Audio193198.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        Audio193198.this.seekBar.setProgress(position);
                        Audio193198.this.setCurrentTime("0:00");
                    }

                    // No seek bar means the chain ends here even if the service is still playing.
                    if (Audio193198.this.audioService.isPlaying())
                    {
                        Audio193198.this.seekBar.postDelayed(Audio193198.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * With the menu item present the action view is expanded now and no deferral is kept;
     * otherwise refreshSpinning records the request so onCreateOptionsMenu can start it once the
     * item exists.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (this.refreshItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        else
        {
            pending = true;
        }

        this.refreshSpinning = pending;
    }

    /**
     * The deferred request is cleared even when no menu item exists yet, so a later menu creation
     * will not start spinning.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Looks the seek bar up again on every call and rebuilds the control row from the service.
     * When the service is missing or holds another list, every control is reset to idle and the
     * list is redrawn; otherwise values come from the prepared player and the one-second poll
     * starts while it plays.
     */
    private void updatePlayerControls()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // For example, if the service plays a different playlist, this screen shows no_track
            // and 0:00 times while that playback goes on.
            if (this.audioService == null || !this.isCurrentPlaylistPlaying())
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            this.seekBar.setEnabled(true);
            int duration;
            String title;
            if (this.audioService.isPrepared())
            {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is refreshed only when the title view is not cached, no status exists,
                // or the status reads no_track. playTrack clears the cached view to force this
                // branch; otherwise an error or blank title set by the receiver is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                {
                    title = this.audioService.getNowPlayingText();
                    this.setTrackTitle(title);
                }

                int currentTime = this.audioService.getCurrentPosition();
                String timeText;
                // A position of -1 shows as 0:00 with the bar at 0; any other value is formatted
                // by TimeFormatter.
                if (currentTime != -1)
                {
                    this.seekBar.setProgress(currentTime);
                    timeText = TimeFormatter.format(currentTime);
                }
                else
                {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }

                this.setCurrentTime(timeText);
                duration = this.audioService.getDuration();
                if (duration != -1)
                {
                    timeText = TimeFormatter.format(duration);
                }
                else
                {
                    timeText = "0:00";
                }

                this.setTotalTime(timeText);
                // The poll is started only while playing; progressUpdater keeps itself going from
                // there.
                if (this.audioService.isPlaying())
                {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else
            {
                // An unprepared player leaves the bar enabled at 0 and does not touch the time
                // labels or the title.
                this.seekBar.setProgress(0);
            }

            // A new listener is installed on each call and replaces the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only user drags seek; setProgress calls from the poll and the receivers
                    // arrive with fromUser false. When this playlist is not the service's, the
                    // label still follows the drag but playback is untouched.
                    if (fromUser)
                    {
                        if (Audio193198.this.audioService != null)
                        {
                            if (Audio193198.this.isCurrentPlaylistPlaying())
                            {
                                Audio193198.this.audioService.seekTo(progress);
                            }

                            Audio193198.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            // Final button state, which updatePlayPauseButtons also ties to
            // isCurrentPlaylistPlaying.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The SAVE intent carries only the action and the file name, so the playlist object goes to
     * the manager through setCurrentPlaylist first; that call has to come before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193198.PlaylistManager.action.SAVE", null, this, Audio193198_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193198_playlist.json");
        Audio193198_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops blinking and forces the time visible, so a stop during the hidden phase does not leave
     * the label blank. Nothing happens before the time view has been looked up.
     */
    private void stopTimeBlink()
    {
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds the share text for one item. For example, title "Intro" with artist "X" and album "Y"
     * gives "Intro (X, Y)". An http uri is then appended after a space. Without a title, only the
     * uri is used. A non-empty result is passed through the listening_to string.
     */
    private String buildListeningToText(AudioItem item)
    {
        String text = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }

                // Only present parts appear, comma separated; for example artist "X" and year
                // "2001" without an album give "Intro (X, 2001)", and album "Y" alone gives "Intro
                // (Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                        {
                            title = title + ", " + album;
                        }

                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // When hasShareableUrl is false, the text is the title part alone and no uri is
                // added.
                boolean isHttp = item.hasShareableUrl();
                text = title;
                if (isHttp)
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }

                    text = title + item.uri;
                }
            }
            else
            {
                // With no title, a non-empty uri is used alone. With neither a title nor a uri,
                // the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // An empty result is returned unwrapped, so callers can test length() == 0 to pick their
        // own fallback.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * maxAgeMilliseconds is passed through to the manager. onCreate passes 0 when a track info
     * dialog is showing or pending and one day otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193198.PlaylistManager.action.LOAD", null, this, Audio193198_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193198_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Clears the pending-fetch state at once, then posts the dialog work to the handler, so it
     * runs on the handler's thread even when a metadata callback calls from elsewhere.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog 3 is removed before dialog 2 is shown, so only one of
                    // them is on screen.
                    Audio193198.this.removeDialog(3);
                    String property = System.getProperty("line.separator");
                    String text = "";
                    // Both null and the object returned by TrackMetadata2.empty() mean no
                    // metadata; the second test compares references.
                    if (metadata == null || metadata == TrackMetadata2.empty())
                    {
                        trackTitle = item.title;
                    }
                    else
                    {
                        // A non-empty song title goes under the item title after two line
                        // separators; for example, item "Radio" and song "Hit" give Radio, a blank
                        // line, then Hit.
                        trackTitle = metadata.getSongTitle().length() > 0 ? item.title + property + property + metadata.getSongTitle() : item.title;
                        // A non-zero status selects the online text. The section lists
                        // status, current and unique listeners, peak, max and bitrate, one per
                        // line.
                        text = Audio193198.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio193198.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + property + Audio193198.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property + Audio193198.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + property + Audio193198.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Stream info fills only the shoutcast section; artist, album and year are
                    // blanked so values from an earlier file lookup do not show.
                    trackShoutcast = text;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from the fields set above, so they must all
                    // be written before this call.
                    showDialog(2);
                    // The label is "Valid 7.html" unless this uri equals lastBad7Html.
                    // The stream listener sets that field just before calling here when the
                    // status page is unusable, so such a fetch logs "Invalid 7.html".
                    Analytics.logDetail("Audio", "Show Track Info", isDifferentFromLast(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in indicatorColor, SHUFFLE keeps the current icon
     * and tints it with tintColor, and any other mode gets the plain icon in indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                case SHUFFLE:
                    color = this.tintColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local and the service playlist. The local list is reshuffled
     * whenever SHUFFLE is chosen; the service's list only when the local one is null or
     * hasSameOrder reports a different order. The icon, the PLAYLIST_MODE preference and an
     * optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist audioPlaylist = null;
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null)
        {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            // The mode field is set on the service's list even when it holds a different playlist
            // from this one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioPlaylist.hasSameOrder(this.playlist)))
            {
                audioPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // The mode is committed synchronously under PLAYLIST_MODE; getShuffleMode reads it back
        // before any playlist value, so this stored value is what the icon and menus show.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }

    }

    /**
     * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
     * tintColor, ALL_TRACKS the plain icon ending in tintColor; unknown modes get the plain icon
     * in indicatorColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.tintColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.tintColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through setRepeatMode whatever playlist it holds; the local
     * playlist, the icon and the REPEAT_MODE preference follow in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; dismissing
     * the dialog without a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause swap visibility; pause shows only when the caller says playing and this
     * activity's playlist is the service's. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playlistPlaying = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (playlistPlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (playlistPlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Needs a bound cache service and a non-empty name; the path comes from the service and
     * existence is checked on the file system. CacheSyncTask calls it from its background work.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Null counts as not different, so a live stream with a null uri skips the fetch and logs
     * "Invalid 7.html".
     */
    private boolean isDifferentFromLast(String html)
    {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Records the slot and index first, because the asynchronous paths read them back later. With
     * permission already granted, slots 1, 2 and 3 map to the ringtone, notification and alarm
     * types and run at once, while other slots do nothing. Otherwise a rationale dialog or the
     * system prompt leads to onRequestPermissionsResult with the slot as request code.
     */
    private void requestStoragePermission(int slot, int itemIndex)
    {
        this.pendingRequest = slot;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored slot, so
                                // onRequestPermissionsResult can pick the sound type from it.
                                ActivityCompat.requestPermissions(Audio193198.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio193198.this.pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending pair, so no later result acts on
                                // it.
                                Audio193198.this.pendingRequest = -1;
                                Audio193198.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, slot);
            }
        }
        else
        {
            // The pending pair is cleared after the direct call, because no asynchronous answer
            // will follow.
            switch (slot)
            {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequest = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult then checks canWriteSettings and continues to the storage step with the
     * stored slot and index.
     */
    private void requestWriteSettingsPermission(int slot, int itemIndex)
    {
        this.pendingRequest = slot;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The positive button leaves the pending pair set, because
                        // onActivityResult needs it when the settings screen returns.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        Audio193198.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored; the single toast is created with empty text and then
     * given each message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Looks the total time view up once and caches it; before the view exists the text is dropped.
     */
    private void setTotalTime(String time)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Colours the control row. A themeColor of -1 means no explicit colour: tintColor then comes
     * from the toolbar theme's text colour, or keeps its current value if that attribute is
     * missing. indicatorColor starts equal to tintColor and is replaced by the theme's secondary
     * colour when the toolbar theme exists.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.tintColor = themeColor;
        }

        // Derived after tintColor is settled, because getSecondaryColor receives tintColor as its
        // second argument.
        this.indicatorColor = this.tintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.tintColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.tintColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.tintColor);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * yields an item, the item is not a live stream, and for ringtones that the device has
     * telephony. Each failure shows its own long toast. Only then is SetRingtoneService started
     * with the item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (this.playlist != null)
            {
                if (this.playlist.isValidIndex(itemIndex))
                {
                    item = this.playlist.getItem(itemIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeName = this.getSoundTypeName(type);
                        String message = this.getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Results come back as RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver, registered in onStart.
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(service);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else
        {
            String typeName = this.getSoundTypeName(type);
            String message = this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Sets the local current index, then fetches the item through the adapter; nothing is sent
     * unless both the item and the service exist. The play intent goes through startService, so
     * the service runs as a started service. If not yet bound, a bind starts with the same intent;
     * otherwise the controls are refreshed at once.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent service = new Intent(this.audioService.getPlayAction(), null, this, (this.audioService).getClass());
            service.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
            this.startService(service);
            // Clearing the cached title view makes updatePlayerControls take the now-playing text
            // from the service instead of keeping the old title.
            this.trackTitleView = null;
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                this.bindService(service, this.audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                this.updatePlayerControls();
            }
        }

    }

    /**
     * statusText is updated even when no title view exists yet, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Maps RingtoneManager types to label strings; anything other than the ringtone, notification
     * and alarm types, including 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int typeResId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
        }

        return this.getString(typeResId);
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with no tracks added here, carrying the name, AUTOMATIC expand mode, the
     * current modes and this class name as id, and hands it to the manager before the EXPAND
     * intent. The intent names the four track arrays and asks for a save afterwards. The result
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the refresh spinner
     * starts after the request.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193198.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio193198_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193198/playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio193198_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193198_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193198_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193198_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193198_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193198_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Fills the list, restores the saved scroll position, then consumes any auto-play request once
     * both the playlist and the service exist. Without a service the request is kept for
     * onServiceConnected.
     */
    private void refreshList()
    {
        boolean autoStartPlayback = false;
        if (this.recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as click listener and context menu
        // creator; later calls only swap the playlist.
        if (this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio193198);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Starts only if the service is stopped, or paused on another playlist; a service
                // paused on this list, or playing anything, is left as it is.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist)
                {
                    autoStartPlayback = true;
                }

                if (autoStartPlayback)
                {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else
            {
                // Returning here skips the final clear, which is not needed because
                // autoPlayPending is already false.
                if (!this.autoPlayPending)
                {
                    return;
                }

                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist)
                {
                    autoStartPlayback = true;
                }

                if (autoStartPlayback)
                {
                    this.playTrack(0);
                }
            }

            // Cleared whether or not playback started, so each request is acted on at most once.
            this.autoPlayPending = false;
        }

    }

    /**
     * The seek bar is looked up again if onStop dropped it.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Modes live in this named file, apart from the activity-private preferences that hold the
     * list position.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns a value whenever prefs exist, OFF if nothing is stored; only a null
     * prefs object reaches the playlist, service and OFF fallbacks below.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode != null) return mode;
        
        if (this.playlist != null)
        {
            mode = this.playlist.repeatMode;
        }
        else if (this.audioService != null)
        {
            mode = this.audioService.getRepeatMode();
        }
        else
        {
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode != null) return mode;
        
        if (this.playlist != null)
        {
            mode = this.playlist.shuffleMode;
        }
        else if (this.audioService != null)
        {
            mode = this.audioService.getShuffleMode();
        }
        else
        {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void startTimeBlink()
    {
        if (this.blinker != null)
        {
            this.blinker.start();
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
     * loadShuffleMode below behaves the same for ShuffleMode.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to listIndex from the activity-private preferences, 0 when unset; saveListPosition
     * writes it in onPause and before a refresh.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        int savedIndex;
        if (prefs != null)
        {
            savedIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row; NO_POSITION, as with an empty list or one row taller
     * than the screen, is stored as 0. Without a layout manager nothing is written.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", firstVisible);
                    // Player state and current index are stored next to the position only when a
                    // playlist exists.
                    if (this.playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * Both icons follow the stored modes, which take precedence over playlist values.
     */
    private void updateModeIndicators()
    {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist)
    {
        if (this.audioService != null && playlist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // isIdentical is checked against the activity's playlist field; callers pass that
                // same field. An identical list skips the index search and only receives the
                // player state.
                if (!servicePlaylist.isIdentical(this.playlist))
                {
                    // A different list leaves the service alone: this early return skips the
                    // setPlaylist call below.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // The service's own index is trusted only when its item matches
                    // getCurrentItem. Otherwise the current item is searched in the new list,
                    // first as an item and then by uri, giving -1 if neither finds it or no item
                    // is current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not valid in the new list leaves that list's current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Player state is copied whenever the service has a playlist, including the
                // identical case.
                playlist.playerState = this.audioService.getState();
            }

            // Reached when the service holds no playlist or the same list; startPosition is reset
            // with the hand-over.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * True when the service holds the same list as this activity, whatever its play state; a
     * paused or stopped service still counts.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 keeps the previous layout colour; the foreground value goes to
     * applyThemeColors, where -1 means the theme decides.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor)
    {
        LinearLayout musicControls;
        if (backgroundColor != -1)
        {
            this.layoutColor = backgroundColor;
            musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.layoutColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    /**
     * Item ids carry the playlist index and group ids carry the action, which
     * onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * info entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (this.playlist != null && this.playlist.isValidIndex(index))
        {
            AudioItem item = this.playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public final String[] getActivityClasses()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Negative indexes are ignored; otherwise the track starts and a Play event is tracked.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index >= 0)
        {
            this.playTrack(index);
            getAnalyticsEventName();
            this.getString(R.string.Audio193198_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193198");
        }

    }

    @Override
    protected final String getActivityTitle()
    {
        return this.getString(R.string.Audio193198_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adManager.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The banner goes into contentAdLayout after the base class has done its loading.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 is the write-settings screen. Returning with the grant continues to the storage
     * step for the stored slot and index; without it the pending pair is cleared. Only
     * canWriteSettings decides, not the result code.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        if (request == 50)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingRequest != -1 && this.pendingItemIndex != -1)
                {
                    this.requestStoragePermission(this.pendingRequest, this.pendingItemIndex);
                }
            }
            else
            {
                this.pendingRequest = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Each control sends a service intent when possible. Play hands the activity's playlist to the
     * service, resets startPosition and asks to play its current index. Prev and next go through
     * the service only while it holds this list; otherwise they just move the local index and
     * redraw.
     */
    @Override
    public void onClick(View clickedView)
    {
        if (clickedView != null)
        {
            int id = clickedView.getId();
            Intent intent;
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, (this.audioService).getClass());
                    // Without a playlist index 0 is sent; with one, getCurrentIndex is sent as it
                    // is, including -1.
                    int startIndex = 0;
                    if (this.playlist != null)
                    {
                        startIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getString(R.string.Audio193198_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193198");
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, (this.audioService).getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    intent = new Intent(this.audioService.getStopAction(), null, this, (this.audioService).getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // The service is not null here, because isCurrentPlaylistPlaying requires it.
                if (this.isCurrentPlaylistPlaying())
                {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, (this.audioService).getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (this.isCurrentPlaylistPlaying())
                {
                    intent = new Intent(this.audioService.getNextAction(), null, this, (this.audioService).getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the stored mode, so any value other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode currentMode = this.getRepeatMode();
                switch (currentMode)
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * The item id holds the playlist index and the group the action; an id of -1 and unknown
     * groups go to the base class. Groups 1 to 3 pass through the write-settings and storage steps
     * before setAsSound, group 4 shares, group 6 shows info, and groups 11 to 19 drive the cache
     * service or playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        if (itemIndex != -1)
        {
            int itemGroup = item.getGroupId();
            boolean listChanged = false;
            Intent intent;
            Intent service;
            switch (itemGroup)
            {
                case 1:
                    if (this.ringtoneMenuEnabled)
                    {
                        // Write-settings access is checked first and storage second; the settings
                        // route re-enters requestStoragePermission from onActivityResult.
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(1, itemIndex);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(2, itemIndex);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(3, itemIndex);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    // Sends a plain-text SEND intent built from the item's listening text; a
                    // missing playlist or item shows an error toast instead.
                    if (this.shareMenuEnabled)
                    {
                        String listeningText = "";
                        if (this.playlist != null)
                        {
                            AudioItem selectedItem = this.playlist.getItem(itemIndex);
                            if (selectedItem != null)
                            {
                                listeningText = this.buildListeningToText(selectedItem);
                                // The fallback text uses TrackLabels with currentIndex and is
                                // wrapped in listening_to again.
                                if (listeningText.length() == 0)
                                {
                                    listeningText = TrackLabels.getLabel(this, this.currentIndex);
                                    listeningText = this.getString(R.string.listening_to, listeningText);
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null)
                        {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(itemIndex);
                        if (selectedItem != null)
                        {
                            this.gettingTrackItem = selectedItem;
                            // Shows progress dialog 3. onPrepareDialog starts the fetch for
                            // gettingTrackItem, so the field must be set before this call.
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play: a PLAY intent for this index, playlist id, manager prefix
                // and title is wrapped in a PendingIntent and handed to the download, together
                // with a pending LOAD intent for the playlist file. Each PendingIntent gets a
                // fresh request code from RequestCodes.next.
                case 11:
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String itemTitle = selectedItem.title;
                            intent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193198_PlaylistManager.getKeyPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                            {
                                intent.putExtra("com.solsarix.bible.luther.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio193198_PlaylistManager.createLoadIntent(this, "Audio193198_playlist.json");
                            // Lets the receiver of the play intent reload this playlist from its
                            // JSON file through the manager.
                            intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null)
                            {
                                // A bound cache service takes the call directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same pending play
                                // intent.
                                if (this.cacheService != null)
                                {
                                    this.cacheService.download(selectedItem.uri, false, true, playIntent);
                                }
                                else
                                {
                                    service = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.solsarix.bible.luther.extra.FROM_URI", selectedItem.uri);
                                    service.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                    service.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(service);
                                }

                                getAnalyticsEventName();
                                this.getString(R.string.Audio193198_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio193198");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only; the same bound-or-intent split as above, with AUTOPLAY false and
                // no play intent.
                case 12:
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.startDownload(selectedItem.uri);
                            }
                            else
                            {
                                service = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.solsarix.bible.luther.extra.FROM_URI", selectedItem.uri);
                                service.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                                this.startService(service);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent route.
                case 13:
                    if (this.playlist != null && this.cacheService != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(itemIndex);
                        if (selectedItem != null)
                        {
                            this.cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Both groups simply play the track and track a Play event.
                case 14:
                case 15:
                    this.playTrack(itemIndex);
                    getAnalyticsEventName();
                    this.getString(R.string.Audio193198_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193198");
                    break;
                // Pause, and stop below, act only on the track this playlist marks current while
                // the service holds this list; other tracks are ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
                        if (isCurrent)
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, (this.audioService).getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
                        if (isCurrent)
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, (this.audioService).getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Restart from the beginning: on the current track the player seeks to 0 and
                // cached progress is reset; on any other track only cached progress is reset, and
                // only with a bound cache service. The list is redrawn when something changed.
                case 18:
                {
                    if (this.audioService == null || this.playlist == null) break;
                    boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean trackIsCurrent = false;
                    if (isCurrent)
                    {
                        trackIsCurrent = this.playlist.isCurrentIndex(itemIndex);
                    }

                    if (isCurrent && trackIsCurrent)
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                        {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(itemIndex), 0);
                        }

                        listChanged = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(itemIndex), 0);
                        listChanged = true;
                    }

                    if (listChanged)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(itemIndex);
                        if (selectedItem != null)
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.deleteItem(selectedItem.uri);
                            }
                            else
                            {
                                service = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.solsarix.bible.luther.extra.FROM_URI", selectedItem.uri);
                                this.startService(service);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every known group reports handled, even when its checks failed and nothing happened.
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, then either starts a
     * LOAD through the playlist manager, builds the playlist from resources, or, when the manager
     * is already busy, waits for its broadcast. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio193198_activity_title);
        // music_controls starts as a ViewStub; the findViewById calls for play, pause and the
        // other controls below depend on this inflation happening first.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // Passing View.NO_ID keeps whatever id the inflated layout's root has.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoRendered = false;
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch counts as rendered track info, which also keeps the later load
            // at age 0.
            if (this.gettingTrackItem != null)
            {
                trackInfoRendered = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            // Saved state takes precedence over the launching intent, so recreation does not
            // repeat a request that was already consumed and saved as -1.
            this.autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; the running one
        // broadcasts to the receiver that onStart registers.
        if (!Audio193198_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193198_track_types, R.array.Audio193198_track_files);
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                long maxAgeMilliseconds = 0L;
                // A maximum age of 0 is kept while a track info dialog is showing or pending;
                // otherwise one day is passed.
                if (!this.showingTrackInfo && !trackInfoRendered)
                {
                    maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                }
                this.loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // Builds the list at once from the four resource arrays, so refreshList can fill
                // the adapter right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193198/playlist_7";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio193198_track_files, R.array.Audio193198_track_titles, R.array.Audio193198_track_descriptions, R.array.Audio193198_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags; after recreation the restored values stay.
            if (savedInstanceState == null)
            {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193198_track_types, R.array.Audio193198_track_files);
            }

            // A running expansion shows the spinner, deferred through refreshSpinning if the menu
            // does not exist yet.
            if (Audio193198_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 lets the toolbar theme decide the tint colour.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog around trackInfoView; dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running fetch. The content is filled later in
     * onPrepareDialog, which the managed dialog framework calls on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch (dialogId)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling after the task has finished does nothing, since its callback
                        // has already cleared trackInfoTask.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            Audio193198.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    /**
     * The share item is shown as an action when enabled and removed otherwise. The refresh item is
     * kept only when refreshNeeded, and a spin requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running fetch, drops the pending item and service reference, and stops blinking;
     * unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackItem = null;
        this.audioService = null;

        if (this.blinker != null)
            this.blinker.stop();

        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so after acting they also pass to the base class; repeat
     * items do nothing without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        Intent intent;
        switch (id)
        {
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null)
                {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Prefers the service's now-playing text and the shareable uri of its current item
            // while a track is prepared; otherwise builds text from this playlist's current item.
            // If both give nothing, a TrackLabels label wrapped in listening_to is sent.
            case R.id.share:
                handled = true;
                String listeningText = "";
                if (this.audioService != null && this.audioService.isPrepared())
                {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                    {
                        listeningText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.hasShareableUrl())
                    {
                        if (listeningText.length() > 0)
                        {
                            listeningText += " ";
                        }

                        listeningText += track.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem track = this.playlist.getCurrentItem();
                    listeningText = this.buildListeningToText(track);
                }

                String listeningToText = listeningText.length() == 0 ? this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentIndex)) : listeningText;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningToText);
                this.startActivity(intent);
                break;
            // Saves the scroll position first, because the expanded list is redrawn by
            // refreshList, which restores it.
            case R.id.refresh:
                handled = true;
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getString(R.string.Audio193198_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193198");
                Analytics.logDetail("Audio", "Refresh", null);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, and configChanging is reset here.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, shoutcast, description) shows its heading,
     * line and text only when its field is non-empty. For dialog 3 it starts the metadata fetch
     * for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title shows the track_has_no_title string.
                    if (this.trackTitle != null && this.trackTitle.length() > 0)
                    {
                        textView.setText(this.trackTitle);
                    }
                    else
                    {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is read when the post runs, and only when a
                            // description exists.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3)
        {
            // A null item removes the progress dialog, tells the user and logs an error.
            final AudioItem item = this.gettingTrackItem;
            if (item != null)
            {
                // Non-stream items read tags from a packaged asset or from the uri.
                if (!item.type.isLiveStream())
                {
                    this.gettingTrackItem = item;
                    MetadataCallback infoTaskCallbacks = new MetadataCallback()
                    {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata)
                        {
                            // Without tags the title falls back to the item's and the other
                            // fields stay empty.
                            String title = metadata != null ? metadata.title : null;
                            String album = metadata != null ? metadata.album : "";
                            String artist = metadata != null ? metadata.artist : "";
                            String year = metadata != null ? metadata.year : "";
                            // Pending state is cleared before the dialog is shown, so a later
                            // cancel of dialog 3 does nothing.
                            Audio193198.this.trackInfoTask = null;
                            Audio193198.this.gettingTrackItem = null;
                            Audio193198.this.removeDialog(3);
                            // Missing or empty tag titles fall back to the item's title; for
                            // example, a file with no title tag shows item.title.
                            Audio193198.this.trackTitle = title != null && title.length() > 0 ? title : item.title;
                            Audio193198.this.trackAlbum = album;
                            Audio193198.this.trackArtist = artist;
                            Audio193198.this.trackYear = year;
                            Audio193198.this.trackShoutcast = "";
                            Audio193198.this.trackDescription = item.description;
                            Audio193198.this.trackInfoScrollY = 0;
                            Audio193198.this.showingTrackInfo = true;
                            Audio193198.this.showDialog(2);
                        }
                    };
                    AssetInfoTask assetInfoTask;
                    FileInfoTask remoteTask;
                    // The asset path is the playlist folder plus the uri when a folder is set; for
                    // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (item.isAsset())
                    {
                        assetInfoTask = new AssetInfoTask(infoTaskCallbacks);
                        this.trackInfoTask = assetInfoTask;
                        try
                        {
                            String fileName = item.uri;
                            String folder = (this.playlist != null ? this.playlist.folder : null);
                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                        }
                        catch (IOException e)
                        {
                            // A missing asset still shows dialog 2 with empty metadata, posted to
                            // the handler.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Audio193198.this.showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                        // Each return here skips the null-item error path below.
                        return;
                    }
                    else
                    {
                        remoteTask = new FileInfoTask(infoTaskCallbacks);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                } else if (this.isDifferentFromLast(item.uri))
                {
                    // For live streams the status page is fetched only when this uri differs from
                    // the one remembered as bad.
                    this.gettingTrackItem = item;
                    MediaCallbacks.Listener callbacks = new MediaCallbacks.Listener()
                    {
                        @Override
                        public void onError(String streamUrl, int code)
                        {
                            // A uri without a usable status page is remembered before
                            // showTrackInfo runs, so this request logs "Invalid" and the next one
                            // for it skips the fetch.
                            if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE)
                            {
                                Audio193198.this.lastBad7Html = streamUrl;
                            }
                        }

                        @Override
                        public void onMetadata(TrackMetadata2 metadata)
                        {
                            Audio193198.this.showTrackInfo(item, metadata);
                        }
                    };
                    StreamInfoTask mediaTask = new StreamInfoTask(callbacks);
                    this.trackInfoTask = mediaTask;
                    mediaTask.execute(new String[]{item.uri});
                    return;
                } else
                {
                    // Uri already known bad: no fetch, and the dialog shows item data only.
                    this.showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
            }

            // Reached only when gettingTrackItem is null, for example after recreation with no
            // pending item.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Audio193198.this.removeDialog(3);
                        Toast.makeText(Audio193198.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }

            Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }

    }

    /**
     * Checks the sub-menu entry that matches the stored modes each time the menu is prepared;
     * ALL_TRACKS falls into the default label with its id already chosen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleRootItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleRootItem != null)
        {
            SubMenu shuffleSubMenu = shuffleRootItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int shuffleItemId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                else
                {
                    shuffleItemId = R.id.shuffle_mode_on;
                }

                MenuItem checkedShuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (checkedShuffleItem != null)
                {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatRootItem = menu.findItem(R.id.repeat_mode);
        if (repeatRootItem != null)
        {
            SubMenu repeatSubMenu = repeatRootItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                    default:
                }

                MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatItemId);
                if (checkedRepeatItem != null)
                {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Granted means a non-empty result whose first entry is granted; request codes 1 to 3 are the
     * slots from requestStoragePermission. The pending pair is cleared in every case, including
     * denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted = !(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED);
        switch (requestCode)
        {
            case 1:
                if (granted)
                {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (granted)
                {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (granted)
                {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only for expandable lists: ads are refreshed, then the manager's status decides. EXPANDED
     * triggers a fresh expansion and SAVED a load with a one-day age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio193198_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the auto-play index, the pending fetch item, the dialog
     * fields and scroll, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);
        if (this.gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while dialog 2 is showing;
        // otherwise the last stored offset is not written.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services once, registers the three local
     * receivers if absent, then refreshes the controls with whatever service reference is left.
     * onServiceConnected refreshes them again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first is still pending.
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only here and unregistered in onStop, so service updates are
        // handled only while the activity is started.
        if (this.audioReceiver == null)
        {
            IntentFilter observerFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            observerFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            observerFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            observerFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            observerFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            observerFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, observerFilter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter observerFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            observerFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            observerFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, observerFilter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter observerFilter = new IntentFilter("com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            observerFilter.addAction("com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            observerFilter.addAction("com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            observerFilter.addAction("com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            observerFilter.addAction("com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.ERROR");
            observerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, observerFilter);
            }
        }

        this.updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless a save or an expansion is already running. It cancels the cache sync,
     * unbinds, unregisters receivers, and drops cached views so they are found again after
     * restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Audio193198_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // bindsMade keeps serviceBinding's value from before it is cleared. The cache connection
        // is unbound when it is bound or when the bind pair was requested, since onStart binds
        // both together.
        boolean bindsMade = this.serviceBinding;
        if (this.serviceBound || bindsMade)
        {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound || bindsMade)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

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
            }

        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED replace the activity's playlist with the
     * manager's current one, reapply the stored modes, sync with the service and redraw;
     * NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean wasPlaying;
            String statusText;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;
            if ("com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // wasPlaying is taken before the swap: true when the service holds no playlist or
                // the same list as the old one. A service playing another playlist gives false and
                // keeps its list.
                wasPlaying = Audio193198.this.audioService != null && (Audio193198.this.audioService.getPlaylist() == null || Audio193198.this.audioService.getPlaylist().isSamePlaylist(Audio193198.this.playlist));
                repeatMode = Audio193198.this.getRepeatMode();
                shuffleMode = Audio193198.this.getShuffleMode();
                playlist = Audio193198_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio193198.this.playlist = playlist;
                    Audio193198.this.playlist.repeatMode = repeatMode;
                    Audio193198.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the playing track's index into the new list
                    // before the service receives it.
                    Audio193198.this.syncServicePlaylist(Audio193198.this.playlist);
                    Audio193198.this.refreshList();
                    Audio193198.this.updateModeIndicators();
                    Audio193198.this.savePlaylist();
                    if (wasPlaying)
                    {
                        Audio193198.this.audioService.setPlaylist(Audio193198.this.playlist);
                        Audio193198.this.audioService.startPosition = 0;
                    }

                    Audio193198.this.updatePlayerControls();
                    if (Audio193198.this.audioService != null && Audio193198.this.isCurrentPlaylistPlaying() && Audio193198.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        Audio193198.this.startTimeBlink();
                    }
                }
            }
            else if ("com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // NOT_LOADED leads to an expansion, which ends in PLAYLIST_EXPANDED or ERROR.
                Audio193198.this.expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                wasPlaying = Audio193198.this.audioService != null && (Audio193198.this.audioService.getPlaylist() == null || Audio193198.this.audioService.getPlaylist().isSamePlaylist(Audio193198.this.playlist));
                repeatMode = Audio193198.this.getRepeatMode();
                shuffleMode = Audio193198.this.getShuffleMode();
                playlist = Audio193198_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio193198.this.playlist = playlist;
                    Audio193198.this.playlist.repeatMode = repeatMode;
                    Audio193198.this.playlist.shuffleMode = shuffleMode;
                    Audio193198.this.syncServicePlaylist(Audio193198.this.playlist);
                    Audio193198.this.refreshList();
                    Audio193198.this.updateModeIndicators();
                    if (wasPlaying)
                    {
                        Audio193198.this.audioService.setPlaylist(Audio193198.this.playlist);
                        Audio193198.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio193198.this.stopRefreshAnimation();
            }
            else if ("com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                ;
            }
            else if ("com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.ERROR".equals(action))
            {
                statusText = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // Enum.valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Audio193198.this.stopRefreshAnimation();
                        default:
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored while the service holds another playlist. STATE_CHANGED maps the
     * state to buttons, blink and title, then redraws the list; POSITION_CHANGED moves the bar and
     * the time; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Audio193198.this.isCurrentPlaylistPlaying())
            {
                String message;
                if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
                {
                    message = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                    intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is null or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(message))
                    {
                        case Preparing:
                            if (Audio193198.this.audioService != null)
                            {
                                Audio193198.this.setTrackTitle(Audio193198.this.audioService.getNowPlayingText());
                            }

                            Audio193198.this.updatePlayPauseButtons(true);
                            Audio193198.this.stopTimeBlink();
                            if (Audio193198.this.seekBar != null)
                            {
                                Audio193198.this.seekBar.setProgress(0);
                            }

                            Audio193198.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio193198.this.resetProgress();
                            Audio193198.this.updatePlayPauseButtons(false);
                            Audio193198.this.stopTimeBlink();
                            // Stopping blanks the title unless it already reads no_track.
                            if (Audio193198.this.statusText != null && !Audio193198.this.statusText.equals(Audio193198.this.getString(R.string.no_track)))
                            {
                                Audio193198.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio193198.this.updatePlayerControls();
                            Audio193198.this.updatePlayPauseButtons(true);
                            Audio193198.this.stopTimeBlink();
                            break;
                        case Paused:
                            Audio193198.this.updatePlayPauseButtons(false);
                            Audio193198.this.startTimeBlink();
                            break;
                        default:
                    }

                    RecyclerView.Adapter adapter = Audio193198.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Audio193198.this.seekBar != null)
                    {
                        int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                        Audio193198.this.seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        Audio193198.this.setCurrentTime(time);
                    }
                }
                else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped, any other text is
                    // shown as blank unless the title already reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = Audio193198.this.getString(R.string.no_track);
                    }
                    else if (Audio193198.this.audioService != null && Audio193198.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio193198.this.statusText != null && !Audio193198.this.statusText.equals(Audio193198.this.getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }

                    Audio193198.this.setTrackTitle(nowPlayingText);
                }
                else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
                {
                    message = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        Audio193198.this.setTrackTitle(message);
                    }
                }

            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity the task reads from; it must be set before execute, since doInBackground
         * dereferences it without a check.
         */
        Audio193198 activity;

        /**
         * Walks the playlist, stopping early if cancelled, and matches each item's cache entry
         * with storage and with the service's current track. The returned Boolean tells
         * onPostExecute whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean anyChange = false;
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                boolean isStorageAvailable = CachePreferences.isCacheEnabled();
                boolean isAutoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used for the
                    // current-item comparison below.
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = this.activity.playlist.size();
                    for (int index = 0; index < totalItems && !this.isCancelled(); ++index)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded flag without a file on disk, or with caching
                                // disabled, is cleared. A DOWNLOADED state without the flag is
                                // either confirmed or reset to NONE, and counts as a change either
                                // way.
                                if (cacheItem.downloaded)
                                {
                                    if (!(isStorageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        anyChange = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isStorageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyChange = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started only while auto download is on,
                                // and only for downloadable non-stream items.
                                if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        this.activity.cacheService.startDownload(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem))
                                {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    anyChange = true;
                                }
                            }

                            // The current track's state is then taken from the service: STREAMING
                            // or PLAYING while it plays, PAUSED while paused; a stopped service
                            // leaves it unchanged.
                            if (isSamePlaylist && isCurrentItem)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    anyChange = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    anyChange = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the downloaded flags and DOWNLOADED states are
                    // reconciled; playback states are left alone.
                    int totalItems = this.activity.playlist.size();
                    for (int index = 0; index < totalItems && !this.isCancelled(); ++index)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (isStorageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        // continue skips the change mark for items that already
                                        // match storage.
                                        continue;
                                    }

                                    this.activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (isStorageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                anyChange = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService service = this.activity.cacheService;
            }

            return Boolean.valueOf(anyChange);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
