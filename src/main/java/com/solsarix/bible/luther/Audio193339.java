/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and drives a bound
 * AudioService for play, pause, seek, skip, shuffle and repeat, through direct calls and start
 * intents. The service answers with local broadcasts, which AudioServiceReceiver turns into title,
 * seek bar, time and button updates. PlaylistManagerReceiver swaps in playlists that
 * Audio193339_PlaylistManager loads or expands, and starts an expansion when loading fails.
 * onStart binds the audio and cache services and registers the receivers; onStop saves, unbinds
 * and unregisters. Shuffle and repeat modes persist in shared preferences, and a per-track context
 * menu offers info, sharing and sound setting behind permission prompts.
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu callback, so taps on rows, buttons and menu entries all end in playTrack, a
 * service intent or a cache-service call.
 */
public class Audio193339 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; shouldShowAds asks it whether ads apply here.
     */
    private static AndromoActivity.AdGate adSettings = new AndromoActivity.AdGate();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    /**
     * Index handed to TrackLabels.getLabel when neither the service nor the playlist yields any
     * share text.
     */
    int lastIndex = -1;

    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configurationRetained;

    /**
     * True while dialog 2, the track info dialog, should be showing. Its OK and cancel handlers
     * clear it, onPrepareDialog fills nothing while it is false, and it is saved so the dialog is
     * refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the dialog 2 content, written by showTrackInfo or the file
     * metadata callback and saved in onSaveInstanceState; an empty or null string hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, read from the view only when saving state and
     * reapplied by a posted scrollTo when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog and onSaveInstanceState look their
     * views up inside it.
     */
    private View trackInfoView;

    /**
     * Currently running metadata task, kept so cancelling the progress dialog or destroying the
     * activity can cancel it; every completion path sets it back to null.
     */
    TrackInfoTask getTrackInfoTask;
    /**
     * Track whose info is being fetched: set by the context menu before showDialog(3), read by
     * onPrepareDialog for dialog 3, and saved as a parcelable so an unfinished fetch counts as
     * track info being restored.
     */
    AudioItem getTrackInfoItem;
    /**
     * Last URL whose info page failed with a bad or missing page; isNewHtml skips exactly this
     * URL. Volatile so a write from the stream task's error callback is seen by later reads.
     */
    volatile String lastBad7Html;

    /**
     * When true, track 0 starts once both a playlist and a service exist; onCreate resets it to
     * false and it is consumed after one attempt.
     */
    private boolean autoPlayPending;

    // Playlist Manager-related variables.
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when Playlist.isExpandable reports that the resource track list needs expansion. It
     * decides whether onCreate loads a saved playlist or builds one directly, and gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * Null while the menu has not been created or has no refresh item; both animation methods
     * check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    // SetRingtoneService-related variables.
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Context-menu request code (1, 2 or 3) waiting for a permission answer, or -1 for none. It
     * survives the round trip through the rationale dialog, the permission prompt or the system
     * settings screen.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Holds the playlist index of the track waiting to be set as a sound, or -1; every outcome of
     * the permission flow resets it together with pendingPermissionRequest.
     */
    private int pendingRingtoneType = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cached lazily by setTrackTitle; playTrack and onStop null it so the next call finds the view
     * again.
     */
    private TextView trackTitleView;
    /**
     * Cached view, reset by onStop and looked up again on every updateSeekBar call; position
     * broadcasts are ignored while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Play and pause sit in the same place; updatePlayPauseButtons keeps exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single toast reused by showMessage, so a new message replaces the text of the one on
     * screen instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the service's text may replace it, and it is saved so onCreate can restore
     * the title.
     */
    private String statusText;

    /**
     * Track to start automatically, or -1. It comes from the saved bundle after recreation, else
     * from the launching intent's AutoPlayTrack extra, and is reset to -1 after one attempt in
     * onServiceConnected or updateAdapter.
     */
    private int autoPlayTrack = -1;

    private int layoutColor;
    /**
     * Tint for the play, pause, skip and time views; the initial value stands until
     * applyThemeColors assigns a new one.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive mode, derived from accentColor
     * through the toolbar theme.
     */
    private int iconColor = -536870913;

    private boolean serviceBound = false;
    /**
     * True from a bind request until onStop, so onStart does not bind twice while the connection
     * is still pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;

    /**
     * These switches decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching group; the share switch and showShareAction start
     * true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareInContextMenu = true;
    private boolean showShareAction = true;

    /**
     * Set only between the cache connection's onServiceConnected and onStop; context actions use
     * it directly when present and fall back to start intents to AudioCacheService otherwise.
     */
    private AudioCacheService cacheService;
    /**
     * On connect it takes the service out of the binder's reference, selects the shared
     * audio_cache.dat file and passes this screen's own cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio193339_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cachedTrackHolder = null;
        }
    };

    /**
     * Set on connect and cleared on disconnect or in onStop, which also unbinds this connection
     * whenever an audio bind was still pending, because both binds are requested together.
     */
    private boolean cacheServiceBound;

    private AudioService audioService;
    /**
     * Runs the main reconciliation once the audio service binds. It refreshes the seek bar,
     * resumes blinking for a paused track of this list, adopts the service's playlist object when
     * both describe the same list or hands ours over when the service has none, then performs any
     * pending auto-play and redraws the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so it compares the service with the
            // playlist this screen had before adopting the service's copy.
            updateSeekBar();

            // A paused track of this list makes the elapsed time blink, the same as the Paused
            // broadcast does.
            if(audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinker != null)
                {
                    blinker.start();
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Taking the service's own instance instead of ours means later index and
                    // shuffle changes made by either side are seen by both.
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Every hand-over of a playlist to the service in this class resets
                        // startPosition to 0 beside it; here auto-resume is also turned off.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            // The adapter must show the same object the screen now holds, or rows
                            // would read an outdated current index.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Only a missing or empty service playlist gets ours; a non-empty one for a
                    // different list is left as it is.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A requested track starts only if the service is stopped, or paused on another
                // list, so an ongoing playback of this list is not restarted; the request is
                // consumed either way. The && binds tighter than ||, so the playlist check applies
                // only to the paused case.
                if(autoPlayTrack >= 0)
                {
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    // Unlike the explicit track request, the pending start plays track 0 whatever
                    // state the service is in.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode prefer the stored preferences, so the indicators
            // reflect the user's last choice rather than the adopted playlist's fields.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Flashes the elapsed time while playback is paused: each run toggles the current-time view
     * between visible and invisible. It is started on Paused states and stopped by resetBlinker,
     * which leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
                    View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Next visibility to apply; it flips on every blink, so two runs make one full on-off cycle.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity on the UI thread, so runnables posted from metadata
     * callbacks and error paths run there and may touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    private PendingTask cachedTrackHolder;

    /**
     * Cancelled and dropped in onStop whenever it is set.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Translates the audio service's local broadcasts into UI state. Every broadcast is ignored
     * unless the service is playing this screen's playlist, so playback of another list never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            // The check also fails when the service or the playlist is missing, which drops
            // broadcasts arriving before the service binds.
            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(actionName))
            {
                String stateName =
                    intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the STATE extra has to
                // name one of the PlaybackState constants.
                switch(AudioService.PlaybackState.valueOf(stateName))
                {
                    // A new track is being prepared: show its text, switch to the pause button,
                    // stop blinking and zero both the bar and the elapsed time.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlinker();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlinker();

                        break;
                    }

                    // The play button returns and the elapsed time starts blinking until a later
                    // state resets it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if(blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }

                    // onStop may have dropped the cached seek bar, so it is looked up again before
                    // being zeroed.
                    case Stopped:
                    {
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlinker();

                        // The title is blanked only when it shows something other than no_track;
                        // the placeholder itself stays.
                        if(statusText != null &&
                            !statusText.equals(getString(
                            R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Runs after every state case, including unknown ones that reach default, so the
                // rows are rebound whenever the playback state changes.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(actionName))
            {
                // Position updates are dropped while no seek bar is cached; otherwise bar and
                // label take the same value in milliseconds-as-sent.
                if(seekBar != null)
                {
                    int position =
                        intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName))
            {
                String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track. A non-empty text is blanked
                // when the service is stopped and the title shows something other than the
                // placeholder, matching what the Stopped case does.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() ==
                    AudioService.PlaybackState.Stopped && statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(actionName))
            {
            }
            else if("com.solsarix.bible.luther.broadcast.ERROR".equals(actionName))
            {
                // A null message leaves the current title; any other error text replaces it.
                String message = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if(message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Lower-cases "Audio" and joins it with '_' and "event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + '_' + "event";
    }

    /**
     * Null or empty messages are dropped. Otherwise the toast is created once with empty text,
     * then retexted and shown again for each message.
     */
    private void showMessage(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, then stores
     * the mode name under REPEAT_MODE so getRepeatMode returns it on later visits. The toast
     * appears only for a non-empty message, so menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getModePreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before the toast is
                // shown or the menu is prepared again.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showMessage(message);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist and reshuffles when
     * switching to SHUFFLE, then redraws the indicator and stores the mode under PLAYLIST_MODE. A
     * SEQUENTIAL choice only changes the mode field of each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Each switch to SHUFFLE reshuffles, so choosing shuffle again from the menu gives a
            // new order.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // This runs after the local shuffle, so when both names refer to one object the order
        // comparison below sees them equal.
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list shuffles on its own only when there is no local list or its
            // order differs from the local list's.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getModePreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showMessage(message);
        }
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible
     * (NO_POSITION), together with the playlist's player state name and current index, in this
     * activity's private preferences. Nothing is written when the layout manager does not exist.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Without a playlist only the scroll row is written; older playerState and
                    // currentTrack values stay in the file.
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Asks the playlist manager service to load Audio193339_playlist.json, with maxAgeMillis as
     * its MAX_AGE_MILLISECS extra; callers pass DateUtils.DAY_IN_MILLIS, or 0 from onCreate while
     * track info is being restored. The answer comes back as one of the broadcasts
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193339.PlaylistManager.action.LOAD",
            null, this, Audio193339_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193339_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to write the current playlist to Audio193339_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193339.PlaylistManager.action.SAVE",
            null, this, Audio193339_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193339_playlist.json");

        // The playlist travels through the manager's static current-playlist slot rather than the
        // intent, so it has to be set before the service starts.
        Audio193339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A named preferences file, separate from the per-activity file saveListPosition uses, holds
     * the shuffle and repeat modes.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; valueOf throws if the stored text names no
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getModePreferences();
        if(prefs != null)
        {
            shuffleMode =
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Returns OFF when nothing is stored; valueOf throws if the stored text names no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getModePreferences();
        if(prefs != null)
        {
            repeatMode =
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * The stored preference wins. Because loadShuffleMode always supplies a default, the playlist,
     * the service and finally SEQUENTIAL are consulted only when getModePreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same precedence as getShuffleMode: stored preference, then playlist, then service, then OFF,
     * with the fallbacks reached only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Expands the refresh item's action view when the menu already has it; otherwise records the
     * request in refreshSpinning so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the pending request, so a
     * later menu creation does not start a stale animation.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * A primaryColor of -1 means no color was supplied: the toolbar theme's text color becomes the
     * accent, and without a toolbar theme accentColor keeps its current value. iconColor is then
     * derived from the accent through the toolbar theme, the transport and time views take
     * accentColor, and the shuffle and repeat indicators take iconColor.
     */
    private void applyThemeColors(int primaryColor)
    {
        if(primaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(toolbarContext);
                accentColor = primaryColor;
            }
        }
        else
        {
            accentColor = primaryColor;
        }

        // iconColor falls back to the accent itself when no toolbar theme resolves.
        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            iconColor = ThemeUtils.getSecondaryColor(toolbarContext, accentColor);
        }

        // Each view is optional; a layout without one of these ids just skips its tint.
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackPosition = (TextView)findViewById(R.id.track_title);
        if(trackPosition != null)
        {
            trackPosition.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
        {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
        {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null)
        {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * SHUFFLE tints the icon with accentColor and leaves the drawable as it was; every other mode
     * sets the plain shuffle drawable and tints it with iconColor. Nothing happens when the
     * indicator is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            switch(shuffleMode)
            {
                default:
                {
                    shuffleButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }

                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and every other mode uses the plain repeat
     * drawable; the active modes take accentColor while OFF takes iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton =
            (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            switch(repeatMode)
            {
                default:
                {
                    repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // OFF is drawn the same way as the default branch, which covers any other mode.
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the button constant; the cancel
     * listener covers a dismissal by the back key or an outside touch.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the request first so the permission callbacks can finish it. Without storage write
     * permission it either explains through showPermissionDialog or asks directly, then returns
     * and leaves the rest to onRequestPermissionsResult. With permission it maps request codes 1,
     * 2 and 3 to sound types 1, 2 and 4 and clears the pending request.
     */
    private void setRingtoneIfPermitted(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = trackIndex;

        // This check runs after canWriteSettings has passed in the caller, so the system settings
        // grant is already present here.
        if(ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the
            // explanation comes before asking again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int button)
                        {
                            switch(button)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The stored request code is reused as the permission request
                                    // code, so onRequestPermissionsResult knows which sound type
                                    // was chosen.
                                    ActivityCompat.requestPermissions(Audio193339.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        pendingPermissionRequest);
                                    break;
                                }

                                // The negative button, like a cancel, forgets the request so no
                                // later callback acts on it.
                                default:
                                {
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }

        // Example: the alarm entry arrives as request code 3 and is passed on as type 4, the value
        // getRingtoneTypeName names alarm_sound; unknown codes set nothing.
        switch(requestCode)
        {
            case 1:
            {
                setAsRingtone(trackIndex, 1);
                break;
            }

            case 2:
            {
                setAsRingtone(trackIndex, 2);
                break;
            }

            case 3:
            {
                setAsRingtone(trackIndex, 4);
                break;
            }

            default:
            {
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Explains the need for system settings write access. On OK it opens the system screen for
     * this package with request code 50, and onActivityResult continues with the stored request if
     * access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int button)
                {
                    switch(button)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open directly on this
                            // app's entry.
                            intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default:
                        {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * Before Android M there is no runtime settings grant, so access counts as granted; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(!Settings.System.canWrite(this))
            {
                return false;
            }
        }

        return true;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and an item at
     * trackIndex exist, that the item is not a live stream, and that a ringtone (type 1) is only
     * set on a device with telephony; each failure shows a long toast. The work itself is done by
     * SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // The storage message names the sound type, so an unknown type throws here through
        // getRingtoneTypeName.
        if(!isExternalStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null)
        {
            AudioItem item = null;
            // An out-of-range index leaves item null and ends in the could-not-get-item toast
            // rather than an exception.
            if(playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }

            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    String message = getString(
                        R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only type 1 needs telephony; notification and alarm sounds are allowed on
                // devices without a phone radio.
                if(!hasTelephony() && ringtoneType == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 have names; anything else throws IllegalArgumentException, so callers
     * must pass one of the values the request-code mapping produces.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch(ringtoneType)
        {
            case 1:
            {
                nameId = R.string.ringtone;
                break;
            }

            case 2:
            {
                nameId = R.string.notification_sound;
                break;
            }

            case 4:
            {
                nameId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " +
                    String.valueOf(ringtoneType));
            }
        }

        return getString(nameId);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            if("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(actionName))
            {
            }
            else if("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(actionName))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the local one
     * with the stored modes applied, is synced to the service and shown; a failed load starts an
     * expansion from the resource arrays; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            if("com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName))
            {
                // Computed against the old local playlist, before it is replaced; it is true only
                // when a service exists and has no playlist or already plays the same list.
                boolean playerTypeChanged = false;
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null ||
                        servicePlaylist.isSamePlaylist(playlist))
                    {
                        playerTypeChanged = true;
                    }
                }

                // Read before the swap, so the new object receives the user's stored modes in
                // place of the mode fields it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through its static current-playlist slot; null
                // there leaves the screen unchanged.
                Playlist savedPlaylist = Audio193339_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null)
                {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after playlist has been replaced, so syncServicePlaylist compares the
                    // service's list with the new one.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // playerTypeChanged can only be true when audioService was non-null, so this
                    // hand-over runs against an existing service, even where syncServicePlaylist
                    // returned early.
                    if(playerTypeChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // After a reload the blink for a paused track of this list is restored, as in
                    // onServiceConnected.
                    if(audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName))
            {
                // No saved playlist could be used, so one is built by expanding the resource track
                // lists.
                expandPlaylist();
            }
            else if("com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName))
            {
                // Same replacement as for a loaded playlist, but without an explicit save, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean playerTypeChanged = false;
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null ||
                        servicePlaylist.isSamePlaylist(playlist))
                    {
                        playerTypeChanged = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio193339_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null)
                {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(playerTypeChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops whether or not a playlist arrived.
                stopRefreshAnimation();
            }
            else if("com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                actionName))
            {
            }
            else if("com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.ERROR".equals(
                actionName))
            {
                // A missing status is ignored; valueOf throws on a status name that PlaylistStatus
                // does not define.
                String errorStatus = intent.getStringExtra(
                    "com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if(errorStatus != null)
                {
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(errorStatus);
                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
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
     * A backgroundColor of -1 leaves the controls' background alone; textColor goes to
     * applyThemeColors, where -1 means use the toolbar's color.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor)
    {
        if(backgroundColor != -1)
        {
            layoutColor = backgroundColor;

            LinearLayout layout =
                (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
            {
                layout.setBackgroundColor(layoutColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * The gate used by the broadcast receiver, the seek bar and the skip buttons: false whenever
     * either side is missing, else whatever isSamePlaylist reports for the service's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the new playlist to the service, carrying over the track that is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // Both callers have already stored newPlaylist in playlist, so this compares the
                // service's list with the new one; an identical list needs no index mapping.
                if(!servicePlaylist.isIdentical(playlist))
                {
                    // A service list of a different playlist is left playing: the method returns
                    // before anything is handed over.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's current index is kept only if its item is the one the
                    // service is playing; otherwise the playing item is searched in the new list,
                    // first as the same item and then by URI. Example: index -1 while the service
                    // plays item X, which is at 6 in the new list, so indexOf gives 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // A search that found nothing leaves -1, and isValidIndex then keeps the new
                    // list's own current index.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service had a list, including an
                // identical one.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no list or had this same list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks the disk at the
     * path the cache service gives for the name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is requested and the
     * service plays this list, so another list's playback still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up, which leaves the blinker running if it
     * was started.
     */
    private void resetBlinker()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the track current, then hands the whole playlist to the service and starts it with the
     * track index. The item comes from the adapter, so nothing plays before updateAdapter has
     * attached one or while no service is known.
     */
    private void playTrack(int track)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        // recyclerView is assigned in onCreate before any path that reaches playTrack.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if(adapter != null)
        {
            item = adapter.getItem(track);
        }

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            // The index goes along with the intent because the service receives the whole
            // playlist, not just one item.
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", track);

            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle find it again.
            trackTitleView = null;

            // When the binding has lapsed, the same play intent is used to bind again; otherwise
            // the seek bar is refreshed at once.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a layout without it makes the call do nothing.
     */
    private void setCurrentTimeText(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons against
     * no_track see the newest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Polls the service once a second while it plays and posts itself again to the seek bar after
     * each update; it stops rescheduling once playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 goes to the seek bar as is, where the progress bar clamps
                    // it to 0, and the time shows 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings seek bar, times, title and buttons in line with the service. Without a service
     * playing this list it disables the bar, zeros both times, shows no_track and returns.
     * Otherwise it enables the bar and, once the service is prepared, sets the maximum to the
     * duration, fills position and total time and starts the updater while playing; a new change
     * listener then forwards drags.
     */
    private void updateSeekBar()
    {
        // Looked up again on every call, since onStop clears the cached view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // The rows are also rebound on this path, so they stop showing playback of another
            // list.
            if(audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            int position = 0;

            // Before the track is prepared there is no duration, so only the progress is zeroed
            // and the maximum stays as it was.
            if(!audioService.isPrepared())
            {
                seekBar.setProgress(0);
            }
            else
            {
                seekBar.setMax(audioService.getDuration());

                // The service text replaces the title only when none is shown yet or the
                // placeholder is showing, so an error message stays visible.
                if(trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getCurrentPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Example: a duration of -1, reported when none is known, shows 0:00 as the total.
                int duration = audioService.getDuration();
                if(duration != -1)
                {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                // Together with the updater's own rescheduling, this keeps the bar moving once a
                // second while playing.
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser)
                {
                    // Dragging while another list plays moves only the time label, not that list's
                    // playback.
                    if(fromUser && audioService != null)
                    {
                        if(isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Called last so the buttons match the service after every branch above that did not
            // return.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none,
     * which hides the ringtone entry and refuses sound type 1.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio193339_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adSettings.isEnabled(this, "none");
    }

    /**
     * Attaches a PlaylistAdapter on the first call and swaps the playlist in afterwards, restores
     * the saved scroll row, then handles auto-play. A requested track, or track 0 for a pending
     * start, plays only if the service is stopped or paused on another list. Requests are consumed
     * only when both a playlist and a service exist, so without a service they wait for
     * onServiceConnected.
     */
    private void updateAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }

        // This activity serves as click listener and context-menu creator of the adapter it
        // creates.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist,
                R.layout.audio_list_row_audio193339));
        }
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring on every call also returns to the saved row after a refreshed playlist
        // arrives.
        restoreListPosition();

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean playerTypeChanged =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() ||
                    (audioService.isPaused() && !playerTypeChanged))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without any auto-play request nothing needs resetting, so the method ends here.
                if(!autoPlayPending)
                {
                    return;
                }

                boolean playerTypeChanged =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() ||
                    (audioService.isPaused() && !playerTypeChanged))
                {
                    playTrack(0);
                }
            }

            // Reached after a track request, or a pending start even when it did not play, so both
            // wait no longer.
            autoPlayPending = false;
        }
    }

    /**
     * Installs a builder result with no tracks added, carrying the name, the current modes and
     * this class's name as id, as the manager's current playlist, then asks the manager to expand
     * it from the four track resource arrays and save it afterwards. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193339.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio193339_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193339/playlist_63";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name as id gives this screen's playlist the same id on every build.
        builder.id = getClass().getName();

        Audio193339_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193339_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193339_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193339_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193339_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193339_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Inflates the controls, wires every transport button to onClick and sets up the list,
     * restores dialog and refresh state from a saved bundle and reads the auto-play request, then
     * obtains a playlist: a manager load when the track list is expandable, else a direct build
     * from the resource arrays. When the manager is already busy, it only restores the flags and
     * the spinning indicator and waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set first, because onStart uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193339_activity_title);

        // setInflatedId(View.NO_ID) leaves the inflated layout with its own id instead of giving it the
        // stub's.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if(musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View layout = musicControls.inflate();
            if(layout == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
        if(prevBtn != null)
        {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
        if(nextBtn != null)
        {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize lets adapter changes skip relayout of the list's own bounds.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;

        if(savedInstanceState != null)
        {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or an unfinished info fetch both count as restoring track info,
            // which makes the playlist load use a maximum age of 0.
            restoringTrackInfo = showingTrackInfo;

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            getTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(
                "GettingTrackInfo");

            if(getTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTrackTitle also caches its view.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            // A refresh that was spinning before recreation is started again once the menu exists.
            refreshSpinning =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if(startIntent != null)
        {
            // Saved state wins over the intent, so a recreated screen does not replay a launch
            // request that auto-play already consumed.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : startIntent.getIntExtra("AutoPlayTrack", -1));
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is started; its
        // broadcast still reaches this screen once onStart registers the receiver.
        if(!Audio193339_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193339_track_types, R.array.Audio193339_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A maximum age of 0 is passed while track info is being restored,
                // DateUtils.DAY_IN_MILLIS otherwise.
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0L :
                    DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A list that needs no expansion is built synchronously from the resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193339/playlist_63";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                    R.array.Audio193339_track_files,
                    R.array.Audio193339_track_titles,
                    R.array.Audio193339_track_descriptions,
                    R.array.Audio193339_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                updateAdapter();
            }
        }
        else
        {
            // After recreation the flags came from the bundle; only on a cold start are they
            // computed again.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio193339_track_types, R.array.Audio193339_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The indicator spins only while the manager is expanding, not during a plain load.
            if(Audio193339_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Assumes the window service is available; only a null display is guarded.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar-derived color.
        applyThemeColors(-1);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu is shown; any mode other than SEQUENTIAL checks shuffle-on, and an unknown repeat mode
     * checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                int itemId;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_off;
                }
                else
                {
                    itemId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(itemId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                int itemId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                item = subMenu.findItem(itemId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps or removes the share and refresh items. The refresh item is remembered so the
     * animation methods can reach it, and a refresh requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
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

        // Without the refresh action refreshMenuItem stays null, so startRefreshAnimation only
        // records the request.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Shuffle choices do not set handled, so after being applied they also reach the base class;
     * repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Builds the share text from the prepared service item: the now-playing text inside
            // listening_to, plus a space and the item's URI when it is shareable. Otherwise the
            // playlist's current track goes through describeTrack, and TrackLabels gives the last
            // fallback. Example: text "Track A" with shareable URI u gives listening_to("Track A")
            // followed by " u".
            case R.id.share:
            {
                String shareText = "";

                if(audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    // The placeholder title is left out so the share text never says no_track.
                    if(title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUrl())
                    {
                        if(shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }

                // Reached when no service is prepared and no current track yields text, or when
                // the service's item gave nothing.
                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                        TrackLabels.getLabel(this, lastIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;

                break;
            }

            // The list row is saved first so updateAdapter's restoreListPosition returns to it
            // after the expanded playlist arrives.
            case R.id.refresh:
            {
                saveListPosition();

                expandPlaylist();

                getEventName();

                getString(R.string.Audio193339_activity_title);
                Analytics.trackEvent("Audio",
                    "Refresh", "Audio193339");

                Analytics.logDetail("Audio", "Refresh", null);

                handled = true;

                break;
            }

            // The stop entry goes through the service's stop intent, like the stop button.
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Each entry uses the row position as item id and the action as group id: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected switches on
     * the group and reads the position back. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if(track != null)
            {
                menu.setHeaderTitle(track.title);
                // The info entry is added only when the row has an item; a null item gets the
                // generic header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check setAsRingtone makes
            // for type 1.
            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareInContextMenu)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();

        getString(R.string.Audio193339_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193339");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play resends the whole playlist with its current index, so it continues whatever track is
     * current. Prev and next go to the service only when it plays this list; otherwise they just
     * move the local current index and rebind the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null)
        {
            return;
        }

        switch(v.getId())
        {
            case R.id.play:
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();

                    getString(R.string.Audio193339_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193339");
                }

                break;
            }

            case R.id.pause:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.prev:
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Moving locally selects the track that a later play press will start.
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case R.id.next:
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            // Example: from ONE_TRACK a press stores ALL_TRACKS and toasts repeating_all_songs.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action. Pause, restart and stop
     * act only when the row is the current track of the list the service plays. Each sound entry
     * needs its switch, then the system settings grant and then the storage grant before the sound
     * is set.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int playlistIndex = menuItem.getItemId();
        // Menu items without a position id go to the base class.
        if(playlistIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch(menuItem.getGroupId())
        {
            case 14:
            case 15:
            {
                playTrack(playlistIndex);

                getEventName();

                getString(R.string.Audio193339_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193339");
                break;
            }

            case 16:
            {
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            // Restarting rewinds the service when the row is the one playing, and resets the
            // cached progress to 0 whenever a cache service is bound; rows are rebound only if
            // something changed.
            case 18:
            {
                boolean stateChanged = false;
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if(cacheService != null)
                        {
                            cacheService.setItemProgress(
                                playlist.getItemUri(playlistIndex), 0);
                        }

                        stateChanged = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setItemProgress(
                            playlist.getItemUri(playlistIndex), 0);
                        stateChanged = true;
                    }

                    if(stateChanged)
                    {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 17:
            {
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            // Downloads the track and plays it afterwards. A PendingIntent to the audio service's
            // play action carries the index, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the saved playlist. It goes to the bound cache service's
            // download call or, without one, as the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
            case 11:
            {
                if(playlist != null)
                {
                    AudioItem item =
                        playlist.getItem(playlistIndex);
                    // Live streams and items that are not downloadable are ignored without a
                    // message.
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent is created with its own request code from
                        // RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
                            playlistIndex);
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                        {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio193339_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio193339_PlaylistManager.createLoadIntent(this,
                            "Audio193339_playlist.json");
                        playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent resultIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);

                        if(resultIntent != null)
                        {
                            if(cacheService != null)
                            {
                                cacheService.download(item.uri,
                                    false, true, resultIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                                intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT",
                                    resultIntent);
                                startService(intent);
                            }

                            getEventName();

                            getString(R.string.Audio193339_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193339");
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Queues a download without playback, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
            {
                if(playlist != null)
                {
                    AudioItem item =
                        playlist.getItem(playlistIndex);
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.startDownload(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);

                            intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Deletes the cached copy of the row's track, through the bound cache service or a
            // DELETE intent.
            case 19:
            {
                if(playlist != null)
                {
                    AudioItem item =
                        playlist.getItem(playlistIndex);
                    if(item != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteItem(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Cancelling goes only through a bound cache service.
            case 13:
            {
                if(playlist != null && cacheService != null)
                {
                    AudioItem item =
                        playlist.getItem(playlistIndex);
                    if(item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }

                break;
            }

            // Shares the chosen row, not the playing track: describeTrack builds the text, with
            // TrackLabels used when it gives nothing.
            case 4:
            {
                if(shareInContextMenu)
                {
                    Intent shareIntent = null;

                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if(item != null)
                        {
                            String shareText = describeTrack(item);
                            if(shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                    TrackLabels.getLabel(this, lastIndex));
                            }

                            shareIntent =
                                new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                shareText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // With the settings grant present the request goes to the storage check; without it
            // requestWriteSettingsPermission stores it and onActivityResult picks it up.
            case 1:
            {
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneIfPermitted(1, playlistIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }

                break;
            }

            case 2:
            {
                if(notificationSoundEnabled)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneIfPermitted(2, playlistIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }

                break;
            }

            case 3:
            {
                if(alarmSoundEnabled)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneIfPermitted(3, playlistIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }

                break;
            }

            // Opens the progress dialog; onPrepareDialog for id 3 then starts the fetch for
            // getTrackInfoItem.
            case 6:
            {
                if(playlist != null)
                {
                    AudioItem item =
                        playlist.getItem(playlistIndex);
                    if(item != null)
                    {
                        getTrackInfoItem = item;
                        showDialog(3);
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Every handled group consumes the event, even when its conditions let it do nothing.
        return true;
    }

    /**
     * Called from the stream task's metadata callback or directly with empty metadata. It clears
     * the fetch state at once and posts the dialog work to the main handler, which closes the
     * progress dialog, fills the info fields and opens dialog 2. Only metadata that is neither
     * null nor the object TrackMetadata2.empty() returns adds the song line and the listener
     * block.
     */
    private void showTrackInfo(final AudioItem item,
        final TrackMetadata2 metadata)
    {
        getTrackInfoTask = null;
        getTrackInfoItem = null;

        if(mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String trackTitle = "";
                    // Example: item title "Radio" with song title "Song" becomes "Radio", two line
                    // separators, then "Song".
                    if(metadata != null && metadata != TrackMetadata2.empty())
                    {
                        String newline =
                            System.getProperty("line.separator");

                        if(metadata.getSongTitle().length() > 0)
                        {
                            trackTitle = item.title + newline + newline +
                                metadata.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        StringBuilder shoutcastBuilder = new StringBuilder();
                        int stringId;
                        // A nonzero status selects the online text, zero the offline text.
                        if(metadata.status != 0)
                        {
                            stringId = R.string.metadata_status_online;
                        }
                        else
                        {
                            stringId = R.string.metadata_status_offline;
                        }

                        shoutcastBuilder.append(getString(stringId)).
                            append(newline).
                            append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).
                            append(newline).
                            append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).
                            append(newline).
                            append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).
                            append(newline).
                            append(getString(R.string.metadata_bitrate,
                            metadata.bitrate));

                        trackInfoShoutcast = shoutcastBuilder.toString();
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoTitle = trackTitle;

                    // Stream metadata has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Logs whether isNewHtml still accepts the item's URI, that is whether it
                    // differs from lastBad7Html.
                    Analytics.logDetail("Audio",
                        "Show Track Info", isNewHtml(item.uri) ?
                        "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for null or for the URL stored in lastBad7Html, so only the most recent failing URL is
     * skipped; a null lastBad7Html lets every non-null URL through.
     */
    private boolean isNewHtml(String token)
    {
        return token != null && !token.equals(lastBad7Html);
    }

    /**
     * Stops blinking, cancels any running info task and drops the service reference before the
     * base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if(blinker != null)
        {
            blinker.stop();
        }
        if(getTrackInfoTask != null)
        {
            getTrackInfoTask.cancel(true);
            getTrackInfoTask = null;
        }

        getTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Dialog 2 is the track info dialog, built around a freshly inflated trackInfoView and filled
     * in onPrepareDialog; both closing paths clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case 2:
            {
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.
                    audio_track_info, null);

                AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.
                    setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no running task the cancel just closes the dialog; with one, the
                        // task is cancelled and the dialog removed so the next showDialog(3)
                        // creates it again.
                        if(getTrackInfoTask != null)
                        {
                            getTrackInfoTask.cancel(true);
                            getTrackInfoTask = null;
                            getTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Example: title "Song", artist "Art", no album and year "1999" give "Song (Art, 1999)"; with
     * only album "Alb" the result is "Song (Alb)". A link is appended after a space, and without a
     * title the URI alone is used. A non-empty result is wrapped in the listening_to string; an
     * empty one is returned as is.
     */
    private String describeTrack(AudioItem item)
    {
        String s = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String albumTitle = item.album;
                String year = item.year;

                boolean gotArtist = false;
                boolean gotAlbumTitle = false;
                boolean gotYear = false;

                if(artist != null && (artist.length() > 0))
                {
                    gotArtist = true;
                }

                if(albumTitle != null && (albumTitle.length() > 0))
                {
                    gotAlbumTitle = true;
                }

                if(year != null && (year.length() > 0))
                {
                    gotYear = true;
                }

                if(gotArtist || gotAlbumTitle || gotYear)
                {
                    title += " (";
                    if(gotArtist)
                    {
                        title += artist;
                        if(gotAlbumTitle)
                        {
                            title += ", " + albumTitle;
                        }

                        if(gotYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(gotAlbumTitle)
                    {
                        title += albumTitle;
                        if(gotYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(gotYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if(item.hasShareableUrl())
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                s = title;
            }
            else if(item.uri != null && item.uri.length() > 0)
            {
                s = item.uri;
            }
        }

        String result = s.length() > 0 ? getString(R.string.listening_to, s) : s;
        return result;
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
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Request codes 1, 2 and 3 map to types 1, 2 and 4 as in setRingtoneIfPermitted; a refusal or
     * an empty result, as after an interrupted request, just drops it. The pending values are
     * cleared afterwards for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, 1);
                }

                break;
            }

            case 2:
            {
                if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, 2);
                }

                break;
            }

            case 3:
            {
                if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, 4);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Request 50 returns from the system write-settings screen. If access is now granted and a
     * request is pending, setRingtoneIfPermitted continues with the storage check; otherwise the
     * request is dropped. The base class still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
        Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionRequest != -1 &&
                    pendingRingtoneType != -1)
                {
                    setRingtoneIfPermitted(pendingPermissionRequest, pendingRingtoneType);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The list row is saved on every pause, so restoreListPosition finds it when the adapter is
     * next set.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configurationRetained = false;
    }

    /**
     * For dialog 2 it fills the title, using track_has_no_title when it is empty, and shows each
     * artist, album, year, trackInfoShoutcast and description section only when its text is
     * non-empty, hiding heading, divider and text otherwise. For dialog 3 it starts the fetch:
     * StreamInfoTask for live streams unless the URL last failed, AssetInfoTask for packaged
     * assets, FileInfoTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            // Nothing is filled while the dialog is not meant to show or its view does not exist.
            if(!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            TextView titleTextView =
                (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleTextView != null)
            {
                String title = trackInfoTitle != null &&
                    trackInfoTitle.length() > 0 ? trackInfoTitle :
                    getString(R.string.track_has_no_title);
                titleTextView.setText(title);
            }

            View heading, line;
            TextView text;

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null &&
                trackInfoArtist.length() > 0)
            {
                if(heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if(text != null)
                {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if(line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if(text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null &&
                trackInfoAlbum.length() > 0)
            {
                if(heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if(text != null)
                {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if(line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if(text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null &&
                trackInfoYear.length() > 0)
            {
                if(heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if(text != null)
                {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if(line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if(text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null &&
                trackInfoShoutcast.length() > 0)
            {
                if(heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if(text != null)
                {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if(line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if(text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading =
                trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null &&
                trackInfoDescription.length() > 0)
            {
                if(heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if(line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if(text != null)
                {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                    {
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be reached.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if(heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if(line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if(text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            // Copied to a final local so the callbacks below keep the item after the field is
            // cleared.
            final AudioItem item = getTrackInfoItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    if(isNewHtml(item.uri))
                    {
                        getTrackInfoItem = item;
                        MediaCallbacks.Listener listener =
                            new MediaCallbacks.Listener()
                        {
                            @Override
                            public void onMetadata(TrackMetadata2 metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // The failing URL is remembered so isNewHtml skips it next time.
                                // The info without metadata follows through onMetadata.
                                if(code == StreamInfoTask.ERROR_BAD_PAGE ||
                                    code == StreamInfoTask.ERROR_NO_PAGE)
                                {
                                    lastBad7Html = url;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        getTrackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // A URL that failed last time skips the network fetch; the dialog shows
                        // the item's own title and description.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    getTrackInfoItem = item;
                    MetadataCallback listener = new MetadataCallback()
                    {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata)
                        {
                            // Runs on the UI thread. The file's tags fill artist, album and year;
                            // without tags they stay empty.
                            removeDialog(3);
                            getTrackInfoTask = null;
                            getTrackInfoItem = null;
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

                    // Example: folder "audio" and URI "a.mp3" open asset "audio/a.mp3"; a null or
                    // empty folder uses the URI alone.
                    if(item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        getTrackInfoTask = task;
                        try
                        {
                            String assetPath = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if(audioFolder != null && !"".equals(audioFolder))
                            {
                                assetPath = audioFolder + '/' + assetPath;
                            }

                            // openFd throws an IOException for a missing or compressed asset,
                            // which lands in the catch below.
                            AssetFileDescriptor file =
                                getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] { file });
                        }
                        catch(IOException e)
                        {
                            // On failure the dialog falls back to the item without metadata; the
                            // posted removal and showTrackInfo both close the progress dialog.
                            e.printStackTrace();
                            getTrackInfoTask = null;
                            getTrackInfoItem = null;
                            if(mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        getTrackInfoTask = null;
                                        getTrackInfoItem = null;
                                    }
                                });
                            }
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(listener);
                        getTrackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch, so the progress dialog is closed from
                // the handler and the failure is logged.
                if(mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            getTrackInfoTask = null;
                            getTrackInfoItem = null;
                        }
                    });
                }

                Analytics.logDetail("Audio",
                    "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back on an expandable list, ads are refreshed and the manager's last status picks the
     * follow-up: EXPANDED expands again, SAVED reloads with DAY_IN_MILLIS as maximum age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio193339_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Saves what onCreate reads back: the auto-play request, the pending info item, the failed
     * URL, the dialog fields with the live scroll offset, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saved even after auto-play consumed it, so a recreated screen sees -1 and does not play
        // again.
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);

        if(getTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo",
                getTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and written only while the dialog shows; otherwise onCreate
        // falls back to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
            trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction",
            needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services unless a bind is done or pending, registers each of the
     * three local receivers once, then refreshes the seek bar, which shows the idle state until a
     * service playing this list is known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action with player type 0 binds the audio service, creating it when needed
            // through BIND_AUTO_CREATE.
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop nulls them, so each start registers
        // exactly one of each.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters every receiver and drops cached views so the next onStart
     * finds them again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if(playlistExpandable &&
            !Audio193339_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is unbound as well; it also triggers unbinding the cache
        // connection, which was requested together with it.
        boolean bindPending = serviceBinding;
        if(serviceBound || bindPending)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheServiceBound || bindPending)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Leaves refreshSpinning false, so a new menu does not restart the animation on its own.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reconciles the cache service's record of each playlist track with the files on disk and with
     * the service's playback, in doInBackground, and asks for a list redraw when any record
     * changed. Everything is read through owner, which has to be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio193339 owner;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updateList = false;

            Playlist playlist = owner.playlist;
            if(playlist != null && owner.cacheService != null)
            {
                // Both cache preferences are read once per run, so a change during the run takes
                // effect next time.
                boolean cacheFilesEnabled = CachePreferences.isCacheEnabled();
                boolean downloadQueuedSongs = CachePreferences.isAutoDownloadEnabled();

                if(owner.audioService != null)
                {
                    // True when the service is playing this screen's list; only then can a row be
                    // matched as the current track.
                    boolean playerTypeChanged =
                        owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playerTypeChanged ?
                        owner.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = owner.playlist.size();
                    // Checking isCancelled in the loop condition stops the walk early after cancel
                    // in onStop.
                    for(int i = 0; i < playlistCount && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String itemPath = item.uri;
                            boolean itemIsCurrentTrack =
                                item.isSameAs(currentItem);

                            if(owner.cacheService.hasItem(itemPath))
                            {
                                CacheItem cacheItem =
                                    owner.cacheService.getItem(itemPath);

                                // A record marked downloaded loses the mark when caching is off or
                                // its file is gone; a record in DOWNLOADED state without the mark
                                // gains it if the file exists and falls back to NONE otherwise.
                                if(cacheItem.downloaded)
                                {
                                    if(!(cacheFilesEnabled &&
                                        owner.cachedFileExists(cacheItem.fileName)))
                                    {
                                        owner.cacheService.setItemDownloaded(itemPath, false);
                                        updateList = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(cacheFilesEnabled &&
                                        owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.cacheService.setItemDownloaded(itemPath, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemState(itemPath, CacheItem.CacheState.NONE);
                                    }

                                    updateList = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading when auto-download is on; a
                                // PLAYING or STREAMING record for any track that is not the
                                // service's current one becomes STOPPED.
                                if(downloadQueuedSongs && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playerTypeChanged || !itemIsCurrentTrack))
                                {
                                    owner.cacheService.setItemState(itemPath,
                                        CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The service's current track then takes STREAMING, PLAYING or PAUSED
                            // from the player; when it is neither playing nor paused its record
                            // stays as it is.
                            if(playerTypeChanged && itemIsCurrentTrack)
                            {
                                CacheItem.CacheState newState;
                                if(owner.audioService.isPlaying())
                                {
                                    if(owner.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if(!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                owner.cacheService.setItemState(itemPath, newState);
                                updateList = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the download marks are reconciled; playback
                    // states are left alone.
                    int playlistCount = owner.playlist.size();
                    for(int i = 0; i < playlistCount && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String itemPath = item.uri;
                            if(owner.cacheService.hasItem(itemPath))
                            {
                                CacheItem cacheItem =
                                    owner.cacheService.getItem(itemPath);

                                // A downloaded record with an existing file while caching is on
                                // needs no change and is skipped.
                                if(cacheItem.downloaded)
                                {
                                    if(cacheFilesEnabled &&
                                        owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    owner.cacheService.setItemDownloaded(itemPath, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(cacheFilesEnabled &&
                                        owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.cacheService.setItemDownloaded(itemPath, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemState(itemPath, CacheItem.CacheState.NONE);
                                    }
                                }

                                updateList = true;
                            }
                        }
                    }
                }
            }
            else if(owner.playlist != null)
            {
                AudioCacheService audioCache = owner.cacheService;
            }

            return updateList;
        }

        /**
         * Runs on the UI thread; the list is rebound only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected void onPostExecute(Object updateList)
        {
            Boolean result = (Boolean)updateList;

            if(!isCancelled() && result && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                    owner.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
