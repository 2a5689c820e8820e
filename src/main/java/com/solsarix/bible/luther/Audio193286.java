/*
 * Shows an audio playlist in a RecyclerView and keeps play/pause buttons, a seek bar and time
 * labels in step with a bound AudioService. User actions reach that service as Intents sent with
 * startService. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters, so every service
 * call has to cope with a null service. The playlist is either built from resource arrays in
 * onCreate or, when expandable, loaded or expanded by a separate playlist manager service whose
 * broadcasts replace the playlist field and resync it with the service's copy. Shuffle and repeat
 * modes persist in shared preferences, and context-menu actions can set a track as ringtone,
 * notification or alarm sound after write-settings and storage permission steps.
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
 * Acts as the click listener for its own control buttons. It is also passed three times to the
 * PlaylistAdapter it creates in setupPlaylistAdapter, so the adapter can report row clicks to
 * onItemClick and build row context menus through onCreateItemContextMenu.
 */
public class Audio193286
        extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator
{
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this screen shares one gate; shouldShowAds asks it whether ads
     * may show.
     */
    private static AndromoActivity.AdGate startupGate = new AndromoActivity.AdGate();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu then starts the animation, and the flag survives recreation through the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True only while the playlist is expandable. When it is false, onCreateOptionsMenu removes
     * the refresh item entirely and refreshItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Passed to TrackLabels.getLabel to build fallback share text whenever no title or address
     * could be found for the item.
     */
    int selectedIndex = -1;
    /**
     * Operation waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm sound. It
     * is also used as the runtime permission request code, so onRequestPermissionsResult can tell
     * the operations apart. -1 means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position that the pending operation applies to. It is cleared to -1 together with
     * pendingPermissionCode whenever the permission flow ends, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * The list shown on screen. It can be swapped for the service's own instance or for one
     * delivered by the playlist manager, so code compares playlists with isSamePlaylist rather
     * than by reference.
     */
    private Playlist playlist;
    /**
     * True while track info dialog 2 is visible. Its OK and cancel handlers clear it, and it is
     * saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private PendingTask cacheObserver;
    private boolean blinkOn = false;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Download and delete actions fall back to sending
     * Intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding marks a bindService call in flight and serviceBound marks a live connection.
     * onStart binds only when both are false, and onStop unbinds when either is true, so bind and
     * unbind stay paired.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private View trackInfoView;
    /**
     * Saved vertical scroll of the description in the track info dialog. onPrepareDialog restores
     * it after the text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. They live in fields so
     * onSaveInstanceState can carry the dialog's content across recreation, and onPrepareDialog
     * hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while info for this item is still loading. onCreate treats a restored non-null
     * value as a load that was cut short and then loads the playlist without an age limit.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream address whose status page last failed with a bad-page or no-page error.
     * isNewTrackInfoHtml skips refetching that address, and the value is saved across recreation.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist and the bound service exist. onCreate starts
     * it at false, and it is cleared after its first use.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configurationChanging;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean showShareItem = true;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean showContextShare = true;
    /**
     * Placeholder tint values kept until applyThemeColors replaces them from the toolbar theme or
     * from a color passed in.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background color of the music controls bar, taken from a primary color that is not -1.
     */
    private int musicControlsColor;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;
    /**
     * Created with the activity and bound to the main looper. Dialog changes triggered from task
     * callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index requested through the AutoPlayTrack extra or restored from saved state; -1 means
     * none. It is consumed in onServiceConnected or in setupPlaylistAdapter, whichever runs when
     * both the playlist and the service exist, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when AudioService binds. It refreshes the controls, reconciles this screen's playlist
     * with the one the service holds, then handles any pending auto-play and updates the shuffle
     * and repeat icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes a reference to the service, and get() may return null. That is
            // why the steps below check audioService again.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Set trackTitle, seekBar max, seekBar progress, and playPause button

            updatePlaybackControls();

            // A track of this playlist paused in the service makes the current-time label blink.
            if(audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Reconciliation needs both sides. Without a playlist, setupPlaylistAdapter runs the
            // auto-play steps later, once the playlist arrives.
            if(playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();

                if(p != null && p.size() != 0)
                {
                    // If the service plays the same playlist, use the service's copy.

                    if(playlist.isSamePlaylist(p))
                    {
                        // Adopting the service's instance makes the current index and player state
                        // on screen follow real playback. The adapter is pointed at the same
                        // object so the row highlights agree.
                        playlist = p;
                        // Reset the service's start position and turn auto-resume off. The same
                        // pair of steps comes before every play request in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                        if(a != null)
                        {
                            a.setPlaylist(p);
                        }
                    }
                }
                else
                {
                    // If service has no playlist, set it to our playlist.

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Play track from intent extra, if set.

                if(autoPlayTrack >= 0)
                {
                    // Because && binds tighter than ||, this reads: the service is stopped, or it
                    // is paused on a different playlist. A track of this playlist that is paused
                    // is left alone so it can resume.
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared after one use so a later reconnect, for example after onStop and
                    // onStart, does not restart the requested track.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Set shuffle and repeat icons.

            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is stored only after binding, and audioCacheService is used
            // directly from that point on.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first, then passes this screen's own cache file name
            // to mergeAndDelete. The order means the merge targets the selected file.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193286_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Dropped together with the binding so a stale reference does not outlive the
            // connection.
            cacheObserver = null;
        }
    };
    /**
     * Each tick toggles the current-time label between visible and invisible. stopBlinking stops
     * the timer and forces the label back to visible, so the label never stays hidden after a
     * pause ends.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            TextView t = currentTimeView;

            if(t != null)
            {
                t.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after it is applied, so ticks alternate visible, invisible,
                // visible.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Runs on the UI thread through seekBar.postDelayed. It reposts itself every 1000 ms while the
     * service reports isPlaying. Once playback stops it stops rescheduling, and
     * updatePlaybackControls starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int p = audioService.getCurrentPosition();

                    // A position of -1 means the service has none. The bar is set with that value,
                    // and the label shows 0:00 instead of formatting it.
                    if(p != -1)
                    {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.format(p));
                    }
                    else
                    {
                        seekBar.setProgress(p);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A primary of -1 leaves the controls background unchanged. The secondary value goes to
     * applyThemeColors, where -1 means read the tint from the toolbar theme.
     */
    @Override
    protected final void applyColors(int primary, int secondary)
    {
        // Set the color for the background and action bar.

        if(primary != -1)
        {
            musicControlsColor = primary;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if(controls != null)
            {
                controls.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(secondary);
    }

    /**
     * The group id chooses the action in onContextItemSelected, and the item id carries the row
     * position. Example: a long press on row 5 with ringtone support adds an item with group 1 and
     * id 5, and selecting it runs the ringtone path for position 5.
     */
    @Override
    public final void onCreateItemContextMenu(
            ContextMenu menu,
            int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            // A null item still gets a generic header, but no track info entry. The sound and
            // share entries are still offered.
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; hasTelephony reports false only when the
            // phone type is NONE.
            if(canSetRingtone && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(canSetNotificationSound)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(canSetAlarmSound)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(showContextShare)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Negative indexes are ignored, so no play request or analytics event is sent for them.
     */
    @Override
    public final void onItemClick(int index)
    {
        if(index < 0)
        {
            return;
        }

        // playTrack moves the playlist selection and asks the bound service to play. Nothing plays
        // while the service is not bound.
        playTrack(index);

        // Write an event.

        String name = getEventName();

        String activityTitle = getString(R.string.Audio193286_activity_title);

        Analytics.trackEvent(
                "Audio",
                "Play",
                "Audio193286");
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio193286_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The gate decides, and its result can differ between calls.
        return startupGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();

        AdManager.loadBanner(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened in requestWriteSettingsPermission. When
     * the permission is now granted, the stored operation continues with the storage permission
     * step; otherwise both pending values are dropped.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                // Both pending values must be set. A cancelled confirm dialog resets them to -1,
                // so a late result does nothing.
                if(pendingPermissionCode != -1)
                if(pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every request code, including 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int viewId = v.getId();

            if(viewId == R.id.play)
            {
                // Hands this screen's playlist to the service, then asks it to play. The index is
                // the playlist's current index, or 0 when there is no playlist. Player type 0
                // matches the value sent in onStart.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent service = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    service.putExtra(
                            "com.solsarix.bible.luther.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra(
                            "com.solsarix.bible.luther.extra.PLAYER_TYPE",
                            0);
                    startService(service);

                    // Write an event.

                    getEventName();

                    String activityTitle = getString(R.string.Audio193286_activity_title);

                    Analytics.trackEvent(
                            "Audio",
                            "Play",
                            "Audio193286");
                }
            }
            else if(viewId == R.id.pause)
            {
                // Stop and pause go to the service only while it is bound; without a service the
                // click does nothing.
                if(audioService != null)
                {
                    Intent service = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(service);
                }
            }
            else if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent service = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(service);
                }
            }
            else if(viewId == R.id.prev)
            {
                // When the service is playing this playlist, it moves to the previous track
                // itself. Otherwise only the on-screen selection moves back, and the list is
                // redrawn to show it. Without a playlist a toast explains why nothing happened.
                if(isPlayingCurrentPlaylist())
                {
                    Intent service = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(service);
                }
                else if(playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter a = recyclerView.getAdapter();

                    if(a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.next)
            {
                // Mirrors the previous button. The manual advance reason tells the playlist that
                // the user, not the end of a track, caused the move.
                if(isPlayingCurrentPlaylist())
                {
                    Intent service = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(service);
                }
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter a = recyclerView.getAdapter();

                    if(a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.indicator_shuffle)
            {
                // Toggles between the two modes. Any mode other than SEQUENTIAL counts as on, so
                // the next click turns shuffle off.
                if(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();

                switch(mode)
                {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Any group not handled here, or an item id of -1, is passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The item id is the list position given in onCreateItemContextMenu; -1 means none.
        int position = item.getItemId();
        AudioItem i;
        int type;

        if(position != -1)
        {
            type = item.getGroupId();
            switch(type)
            {
                // Stores the item and shows progress dialog 3. onPrepareDialog for id 3 starts the
                // metadata fetch, and the fetch result replaces it with dialog 2.
                case 6:
                {
                    if(playlist != null && (i = playlist.getItem(position)) != null)
                    {
                        trackInfoItem = i;
                        showDialog(3);
                    }
                    handled = true;
                    break;
                }

                // On API 23 and later, writing system settings needs a separate grant. Without it,
                // the user is first sent to the settings screen. Both paths end in
                // requestStoragePermission and then setItemAsSound with the ringtone type.
                case 1:
                {
                    if(canSetRingtone)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                }

                case 2:
                {
                    if(canSetNotificationSound)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                }

                case 3:
                {
                    if(canSetAlarmSound)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                }

                // Shares a line of text built from this row's item through an ACTION_SEND chooser.
                // A missing playlist or item shows a toast instead, and no Intent is started.
                case 4:
                {
                    if(showContextShare)
                    {
                        Intent intent = null;

                        if(playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(position);
                            if(item2 != null)
                            {
                                String message = buildNowPlayingText(item2);

                                // buildNowPlayingText returns an empty string when the item has
                                // neither title nor address; the label from TrackLabels fills that
                                // gap.
                                if(message.length() == 0)
                                {
                                    message = getString(
                                            R.string.listening_to,
                                            TrackLabels.getLabel(this, selectedIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                // Groups 11 to 19 act on downloadable, non-stream items and on playback of one
                // position. They are not added by onCreateItemContextMenu.
                case 11:
                {
                    // Download the track, then play it.

                    if(playlist != null)
                    if((i = playlist.getItem(position)) != null)
                    if(i.isDownloadable())
                    if(!i.type.isLiveStream())
                    {
                        // Builds a PLAY request for this position and wraps it in a PendingIntent,
                        // which goes out with the download request under the AUTOPLAY_INTENT
                        // extra. The PLAY Intent also carries the playlist id, the manager prefix,
                        // the title and a second PendingIntent that loads the saved playlist file.
                        PendingIntent pi = null;

                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one. With flags 0 and Intents that differ only in extras, getService
                        // would otherwise return the old PendingIntent with the old extras.
                        int requestCode = RequestCodes.next();

                        Playlist p = playlist;
                        String title = i.title;

                        // Setup playback.

                        Intent service = new Intent(
                                "com.solsarix.bible.luther.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        // Set track index.

                        service.putExtra(
                                "com.solsarix.bible.luther.extra.TRACK_INDEX",
                                position);

                        // Set player type.

                        service.putExtra(
                                "com.solsarix.bible.luther.extra.PLAYER_TYPE",
                                0);

                        // Pass the playlist info.

                        if(p != null)
                        {
                            service.putExtra(
                                    "com.solsarix.bible.luther.extra.PLAYLIST_ID",
                                    p.id);
                        }

                        service.putExtra(
                                "com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio193286_PlaylistManager.getPrefix());

                        // Pass the track title to play.

                        if(title != null && !title.isEmpty())
                        {
                            service.putExtra(
                                    "com.solsarix.bible.luther.extra.TITLE",
                                    title);
                        }

                        // Set the intent to load the playlist.

                        Intent load = Audio193286_PlaylistManager.createLoadIntent(
                                this,
                                "Audio193286_playlist.json");

                        // The load request gets its own request code as well, so its PendingIntent
                        // is not confused with the play one.
                        service.putExtra(
                                "com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load, 0));

                        // Create a PendingIntent to make the request.

                        pi = PendingIntent.getService(
                                this,
                                requestCode,
                                service,
                                0);

                        if(pi != null)
                        {
                            // When the cache service is bound, it is called directly. Otherwise
                            // the same request goes as a DOWNLOAD Intent with the autoplay flag
                            // and PendingIntent, and startService creates the service if needed.
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(i.uri, false, true, pi);
                            }
                            else
                            {
                                Intent withPendingIntent = new Intent(
                                        "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                withPendingIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", i.uri);
                                withPendingIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                withPendingIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pi);

                                startService(withPendingIntent);
                            }

                            getEventName();

                            String activityTitle = getString(R.string.Audio193286_activity_title);

                            Analytics.trackEvent(
                                    "Audio",
                                    "Play",
                                    "Audio193286");
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    handled = true;
                    break;
                }

                case 12:
                {
                    if(playlist != null)
                    if((i = playlist.getItem(position)) != null)
                    if(i.isDownloadable())
                    if(!i.type.isLiveStream())
                    {
                        // Download only: the same bound-or-Intent split as group 11, with autoplay
                        // off and no PendingIntent.
                        String path = i.uri;

                        if(audioCacheService == null)
                        {
                            Intent intent = new Intent(
                                    "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", path);
                            intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.startDownload(path);
                        }
                    }
                    handled = true;
                    break;
                }

                case 13:
                {
                    // Cancelling needs a bound cache service; without one the request is dropped.
                    if(playlist != null)
                    if(audioCacheService != null)
                    if((i = playlist.getItem(position)) != null)
                    {
                        audioCacheService.cancelDownload(i.uri);
                    }
                    handled = true;
                    break;
                }

                case 14:
                case 15:
                {
                    // Both groups play the position directly, exactly like a row click.
                    playTrack(position);

                    getEventName();

                    String activityTitle = getString(R.string.Audio193286_activity_title);

                    Analytics.trackEvent(
                            "Audio",
                            "Play",
                            "Audio193286");
                    handled = true;
                    break;
                }

                case 16:
                {
                    // Acts only when the service plays this playlist and this position is its
                    // current track, so pausing one row cannot pause a different track.
                    if(audioService != null)
                    if(playlist != null)
                    if(playlist.isSamePlaylist(audioService.getPlaylist()))
                    if(playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    handled = true;
                    break;
                }

                case 17:
                {
                    if(audioService != null)
                    if(playlist != null)
                    if(playlist.isSamePlaylist(audioService.getPlaylist()))
                    if(playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    handled = true;
                    break;
                }

                case 18:
                {
                    // Restart the track from the beginning.

                    if(audioService != null && playlist != null)
                    {
                        // For the current track of this playlist the service seeks to 0, and the
                        // stored progress is reset as well. For any other track only the stored
                        // progress is reset, and that needs the cache service. The list is redrawn
                        // only if something changed.
                        boolean updated = false;

                        if(playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if(audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            updated = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            updated = true;
                        }

                        if(updated)
                        {
                            RecyclerView.Adapter a = recyclerView.getAdapter();

                            if(a != null)
                            {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 19:
                {
                    if(playlist != null)
                    if((i = playlist.getItem(position)) != null)
                    {
                        // Deletes the cached copy, either through the bound service or through a
                        // DELETE Intent when it is not bound.
                        String path = i.uri;

                        if(audioCacheService == null)
                        {
                            Intent intent = new Intent(
                                    "com.solsarix.bible.luther.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", path);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(path);
                        }
                    }
                    handled = true;
                    break;
                }

                default:
                    break;
            }
        }

        // Handled items stop here; everything else reaches the base class.
        return handled
                ? true
                : super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts only; onStart registers the receivers through this manager and onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193286_activity_title);

        // Inflate the music controls and set OnClickListener's.

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

        if(controls != null)
        {
            // The stub is replaced by the music controls layout. When inflation yields no view,
            // the stub is hidden so no empty space remains.
            controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id given in its own layout file.
            controls.setInflatedId(View.NO_ID);

            if(controls.inflate() == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because setPlayPauseVisible toggles them often; the
        // lookups are repeated later if these finds return null.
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

        ImageButton b;

        b = (ImageButton)findViewById(R.id.prev);
        if(b != null)
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.next);
        if(b != null)
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(b != null)
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if(b != null)
        {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Whether the track info dialog was still loading.

        boolean stillLoadingTrackInfo = false;

        // Restore instance state.

        if(savedInstanceState != null)
        {
            // Restores the track info dialog state first, so the playlist load below can see
            // whether info was on screen or still loading.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            stillLoadingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before the service binds and
            // updatePlaybackControls can refresh it.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            // Saved state wins over the launch extra. A recreated activity therefore keeps
            // whatever was left unconsumed, usually -1, and does not replay the launch request.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Create a playlist.

        if(Audio193286_PlaylistManager.isLoadingOrExpanding(this))
        {
            // While the playlist manager is already loading or expanding, no new request is sent;
            // its broadcast will deliver the list. Only a fresh start decides expandability here,
            // because a recreated one restored the flag from saved state.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio193286_track_types,
                        R.array.Audio193286_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation; if the menu does not exist
            // yet, the request waits in startProgressWhenReady.
            if(Audio193286_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Not busy: decide from the track types and files whether the list must be expanded by
            // the manager or can be built here.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio193286_track_types,
                    R.array.Audio193286_track_files);

            if(playlistExpandable)
            {
                // Load the saved playlist from a file.

                needRefreshAction = true;

                // If the track info dialog is showing or loading,
                // accept a playlist of any age.

                long maxAge = (showingTrackInfo || stillLoadingTrackInfo
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS);

                // The manager answers with a LOADED or NOT_LOADED broadcast, and NOT_LOADED
                // triggers expandPlaylist. The age limit is one day unless track info is involved,
                // when 0 is passed.
                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist from local resources.

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Set the prefix for the indexed files.

                builder.name = "Audio193286/playlist_34";

                // Adds one track per entry of the four parallel resource arrays: files, titles,
                // descriptions and types.
                Playlist.PlaylistBuilder filled = builder.addTracks(
                        this,
                        R.array.Audio193286_track_files,
                        R.array.Audio193286_track_titles,
                        R.array.Audio193286_track_descriptions,
                        R.array.Audio193286_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the effective values, which read preferences first.
                filled.shuffleMode = getEffectiveShuffleMode();
                filled.repeatMode = getEffectiveRepeatMode();
                // expandPlaylist sets the same name and id, so a list built here and one produced
                // by expansion carry the same identity.
                filled.id = getClass().getName();
                playlist = filled.build();

                // The adapter is created only now, since the list has just been built; for
                // expandable lists it is created when the manager's broadcast arrives.
                setupPlaylistAdapter();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the tint from the toolbar theme rather than from an
        // explicit color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the loading progress dialog. Each is
     * built once here, refilled in onPrepareDialog on every showDialog, and discarded with
     * removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                Audio193286.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio193286.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and clears the loading
                        // item, so onSaveInstanceState no longer records a pending load. Removing
                        // the dialog makes the next request build a fresh one.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        if(showShareItem)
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

        // The refresh item is kept only for expandable playlists. A stored animation request is
        // honoured now that the item exists.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater is passed on so the base class can add its own items to the same menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a pending metadata task and drops the service reference before the base class
        // tears the activity down; the blink timer is stopped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        String text;

        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // The goto item only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share:
            {
                Intent intent = null;

                text = "";
                // A prepared service supplies the text: the now-playing text, unless it is empty
                // or the no_track placeholder, then a space and the item address when it is a
                // shareable link. Example: now-playing "Intro" and a link give the listening_to
                // text for "Intro" followed by " " and the link.
                if(audioService != null && audioService.isPrepared())
                {
                    // Get first text.

                    String t = audioService.getNowPlayingText();

                    if(t != null && t.length() > 0 && !t.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, t);
                    }

                    // Get second text.

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasShareableUrl())
                    {
                        if(text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                }
                else
                {
                    // Without a prepared service, the share text is built from the playlist's
                    // current item, when there is one.
                    if(playlist != null)
                    if(playlist.getCurrentIndex() != -1)
                    {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // The last fallback names the track through TrackLabels, so the share text is
                // never empty.
                if(text.length() == 0)
                {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.repeat_mode_single:
            {
                // Repeat menu items need a playlist; without one they count as unhandled and fall
                // through to the base class.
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

            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // handled stays false for both shuffle items, so super.onOptionsItemSelected also
                // receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent service = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(service);
                }
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Saves the scroll position before expanding, so the list can scroll back to the
                // same row once the new list arrives.
                saveListPosition();
                expandPlaylist();

                // Log a hit.

                String name = getEventName();

                String activityTitle = getString(R.string.Audio193286_activity_title);

                Analytics.trackEvent(
                        "Audio",
                        "Refresh",
                        "Audio193286");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled
                ? handled
                : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so restoreListPosition can return to it after
        // the playlist is rebuilt.
        saveListPosition();

        // Reset here; only onRetainCustomNonConfigurationInstance sets it.
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
            {
                // Views are refilled only while the dialog is meant to show. Otherwise the
                // previous contents stay.
                if(showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        // Set the title.

                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            // An empty title falls back to the track_has_no_title string, so the
                            // title row is never blank.
                            String value = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                            tv.setText(value);
                        }

                        // Set the Artist.

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section shows its heading, rule and text together when the
                        // value is non-empty, and hides all three otherwise. Artist, album, year,
                        // status and description follow the same pattern.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }

                        // Set the Album.

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }

                        // Set the Year.

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }

                        // Set the Shoutcast Info.

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }

                        // Set the Description.

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog has laid out the
                                    // new description. Before layout the view has no content
                                    // height to scroll into, and the saved offset would be lost.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3:
            {
                // A final local copy is what the callbacks below capture, so they use this item
                // even if the field changes later.
                final AudioItem trackInfoItem = this.trackInfoItem;
                if(trackInfoItem != null)
                {
                    // Live streams fetch a status page; other items read tags from a file or
                    // asset.
                    if (trackInfoItem.type.isLiveStream())
                    {
                        // Fetch metadata unless this address gave bad HTML before.

                        if (isNewTrackInfoHtml(trackInfoItem.uri))
                        {
                            this.trackInfoItem = trackInfoItem;

                            StreamInfoTask task = new StreamInfoTask(new MediaCallbacks.Listener()
                            {
                                @Override
                                public void onMetadata(TrackMetadata2 metadata)
                                {
                                    showTrackInfo(trackInfoItem, metadata);
                                }

                                @Override
                                public void onError(String streamUrl, int code)
                                {
                                    // A stream without a usable status page is not asked again.
                                    if(code == StreamInfoTask.ERROR_BAD_PAGE
                                            || code == StreamInfoTask.ERROR_NO_PAGE)
                                    {
                                        // Remembering the failing address makes the next request
                                        // for that stream show the dialog without fetching again.
                                        lastBadHtml = streamUrl;
                                    }
                                }
                            });
                            // Stored so the progress dialog's cancel handler and onDestroy can
                            // cancel the fetch.
                            trackInfoTask = task;
                            task.execute(trackInfoItem.uri);
                        }
                        else
                        {
                            // Show the dialog now.
                            showTrackInfo(trackInfoItem, TrackMetadata2.empty());
                        }
                    }
                    else
                    {
                        this.trackInfoItem = trackInfoItem;

                        // Shared by the asset and file tasks. It replaces progress dialog 3 with
                        // info dialog 2, filling artist, album and year from the tags and title
                        // and description from the item.
                        MetadataCallback cb = new MetadataCallback()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata)
                            {
                                // Runs on the UI thread. The file's tags fill artist, album and
                                // year; without tags they stay empty.
                                removeDialog(3);
                                trackInfoTask = null;
                                Audio193286.this.trackInfoItem = null;
                                trackInfoTitle = trackInfoItem.title;
                                // A null metadata object yields empty strings, which hide those
                                // sections in dialog 2.
                                trackInfoArtist = (metadata != null ? metadata.artist : "");
                                trackInfoAlbum = (metadata != null ? metadata.album : "");
                                trackInfoYear = (metadata != null ? metadata.year : "");
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackInfoItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };

                        // Asset paths are resolved against the playlist folder. Example: folder
                        // "audio" and uri "a.mp3" open the asset "audio/a.mp3"; a null or empty
                        // folder opens "a.mp3" itself.
                        if (trackInfoItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            trackInfoTask = task;
                            try
                            {
                                String fullName = trackInfoItem.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals(folder))
                                {
                                    fullName = folder + "/" + fullName;
                                }
                                // openFd throws IOException when the asset can't be opened; the
                                // catch below clears the loading state.
                                AssetFileDescriptor afd = getAssets().openFd(fullName);
                                task.execute(afd);
                            }
                            catch(IOException ioe)
                            {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                this.trackInfoItem = null;

                                if(handler != null)
                                {
                                    // Posted rather than run inline, because this code runs inside
                                    // onPrepareDialog while dialog 3 is being shown; the removal
                                    // and the toast happen afterwards.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Audio193286.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other items are read from their uri through a file-based task.
                            FileInfoTask task = new FileInfoTask(cb);
                            trackInfoTask = task;
                            task.execute(trackInfoItem.uri);
                        }
                    }
                }
                else
                {
                    // No item to describe: the progress dialog is removed after this call returns,
                    // a toast explains, and the failure is logged.
                    if(handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio193286.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Analytics.logDetail(
                            "Audio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        int playlistModeId;
        // Checks the submenu entry that matches the effective shuffle mode. SEQUENTIAL maps to off
        // and every other mode to on.
        Playlist.ShuffleMode playlistMode = getEffectiveShuffleMode();

        item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu sub = item.getSubMenu();

            if(sub != null)
            {
                playlistModeId =
                        (playlistMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                item = sub.findItem(playlistModeId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        int repeatModeId;
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu sub = item.getSubMenu();

            if(sub != null)
            {
                // Defaults to off, so any mode besides ONE_TRACK and ALL_TRACKS checks the off
                // entry.
                repeatModeId = R.id.repeat_mode_off;

                switch(repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = sub.findItem(repeatModeId);
                if(item != null)
                {
                    item.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // The request code is the operation passed to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm. The track comes from pendingTrackIndex, which was stored before
        // the request.
        switch(requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.

                if(grantResults.length > 0)
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.

                if(grantResults.length > 0)
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.

                if(grantResults.length > 0)
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending values are cleared for every request code, including codes passed to the
        // base class, so a stale operation can't run later.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists depend on the manager. Ads are refreshed first, then the manager's
        // last status decides what happens.
        if(playlistExpandable)
        {
            AdManager.refresh();

            // Re-expand or reload depending on the playlist manager's last status.

            PlaylistStatus expandingStatus = Audio193286_PlaylistManager.getStatus(this);

            // EXPANDED re-expands the list from scratch, and SAVED reloads the saved file with a
            // one-day limit. Any other status leaves the current list in place.
            if(expandingStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if(expandingStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity uses what is left of the auto-play request instead of the
        // launch extra.
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        // Written only while info is loading. Its presence after restore tells onCreate that
        // dialog 3 was showing.
        if(trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is visible.
        // Otherwise the last stored value is kept and not saved.
        if(showingTrackInfo)
        if(trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start, so a preference change takes effect when the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service.

        if(!serviceBound)
        if(!serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.solsarix.bible.luther.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

            bindService(
                    intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(
                    new Intent(this, AudioCacheService.class),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Create a BroadcastReceiver for AudioService.

        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for SetRingtoneService.

        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for PlaylistManager broadcasts.

        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.solsarix.bible.luther.Audio193286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193286.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Run once right away; onServiceConnected runs it again when the service arrives, since
        // audioService may still be null here.
        updatePlaybackControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding, so a running save
        // or expansion is not overwritten.
        if(playlistExpandable)
        {
            // Save playlist if we are not saving or expanding.

            if(!Audio193286_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled so it does not outlive this start/stop cycle.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.

        boolean binding = serviceBinding;

        if(serviceBound || binding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound || binding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the AudioService Receiver.

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneService Receiver.

        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister for PlaylistManager broadcasts.

        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget cached views.

        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears any deferred animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // UI Update Functions

    private void startRefreshAnimation()
    {
        // Expands the refresh item's action view when the menu exists. Otherwise it records a
        // request that onCreateOptionsMenu honours once the menu is built.
        boolean waitForMenu;

        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            waitForMenu = false;
        }
        else
        {
            // Start the animation once the options menu exists.
            waitForMenu = true;
        }

        startProgressWhenReady = waitForMenu;
    }

    private void stopRefreshAnimation()
    {
        // Clearing startProgressWhenReady also cancels a request that was still waiting for the
        // menu.
        if(refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if(blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Needs the label as well as the timer, because the label is forced back to visible in
        // case a tick left it hidden.
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and sets the label to 0:00, looking up the seek bar first if the field was
     * cleared in onStop.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void updatePlaybackControls()
    {
        // Always refetched from the layout, because onStop nulls the field while the view itself
        // survives.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // Live controls only while the service plays this playlist. Any other state disables
            // the bar, shows play, resets both time labels to 0:00 and sets the no_track title.
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.isPrepared())
                {
                    // Get total time.

                    seekBar.setMax(audioService.getDuration());

                    // Get title
                    if(trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get current time.

                    int p = audioService.getCurrentPosition();
                    String s = "0:00";

                    // -1 means the service reports no position; the bar then starts at 0 with the
                    // label at 0:00.
                    if(p != -1)
                    {
                        seekBar.setProgress(p);
                        s = TimeFormatter.format(p);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(s);

                    // Get total time.

                    p = audioService.getDuration();
                    s = "0:00";

                    if(p != -1)
                    {
                        s = TimeFormatter.format(p);
                    }
                    setTotalTime(s);

                    // Check if playing.

                    if(audioService.isPlaying())
                    {
                        // Starts the once-a-second progress loop, which stops itself when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Connect seekbar events.

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            // Only drags by the user seek the service, and only while it plays
                            // this playlist. The label follows the thumb in either case, as long
                            // as a service is bound.
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if(audioService != null)
                                    {
                                        if(isPlayingCurrentPlaylist())
                                        {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Update the playButton display.

                setPlayPauseVisible(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows drop any playing highlight.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    private void applyThemeColors(int color)
    {
        // -1 means derive the accent from the text color of the toolbar theme; any other value is
        // used as given. When no toolbar theme resolves, the accent keeps its previous value.
        if(color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            accentColor = color;
        }

        // The secondary tint starts as the accent and is refined from the toolbar theme when one
        // resolves. It tints the shuffle and repeat icons when their modes are off.
        secondaryColor = accentColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeId),
                    accentColor);
        }

        // Play, pause, previous and next icons and the title and time labels use the accent; each
        // view is skipped if absent from the layout.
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

        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null)
        {
            title.setTextColor(accentColor);
        }

        TextView current = (TextView)findViewById(R.id.time_current);
        if(current != null)
        {
            current.setTextColor(accentColor);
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
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView)findViewById(R.id.time_total);
        if(total != null)
        {
            total.setTextColor(accentColor);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(button != null)
        {
            int color;

            // SEQUENTIAL resets the drawable and dims it to the secondary color. SHUFFLE keeps the
            // current drawable and tints it with the accent, and any other mode falls back to the
            // dimmed look and returns early.
            switch(mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null)
        {
            // Setting SHUFFLE also reshuffles the local list at once; switching to SEQUENTIAL only
            // changes the mode.
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list gets the same mode. It is reshuffled only when hasSameOrder
            // reports that its order differs from the local list, or when there is no local list.
            if(mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                // Stored under the enum name; getSavedShuffleMode reads it back with valueOf.
                // commit writes synchronously before the method continues.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the button toggle passes a message.
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if(view != null)
        {
            int color;

            // OFF uses the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in accent, and
            // ALL_TRACKS the plain icon in accent. Any other mode falls back to the dimmed plain
            // icon.
            switch(mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Applied to the service first, then to the local list, so both agree before the icon and
        // preference change.
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                // Stored as the enum name under REPEAT_MODE, read back by getSavedRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, and the callers tell the choice apart by the which
        // argument; dismissing the dialog reaches cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored. Otherwise the single Toast is created on first use
        // and its text replaced each time.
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

    private void setCurrentTime(String ct)
    {
        // The label is looked up once and cached; a missing view just skips the update.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(ct);
        }
    }

    private void setTotalTime(String tt)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(tt);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // Stored before the view lookup so the text survives into saved state and the no_track
        // checks even when the label is not found.
        statusText = trackTitle;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setItemAsSound(int trackNumber, int ringtoneType)
    {
        // Checks run in order: external storage mounted, playlist present, valid index, item not a
        // live stream, and telephony for ringtones. The first failure shows a toast naming the
        // sound type and stops.
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = null;

                if(playlist.isValidIndex(trackNumber))
                {
                    item = playlist.getItem(trackNumber);
                }

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, playlist folder and sound type go to SetRingtoneService; its
                    // result comes back as a local broadcast that SetRingtoneReceiver listens for.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra(
                            "com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM",
                            item);
                    service.putExtra(
                            "com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    service.putExtra(
                            "com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(service);
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        // Maps the three RingtoneManager types to display names. Any other value throws
        // IllegalArgumentException, so callers pass only these three.
        int resId = 0;

        switch(type)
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(resId);
    }

    private void playTrack(int index)
    {
        if(playlist != null)
        {
            // The selection moves even when nothing can be played yet, so the list highlight
            // follows the tap.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is looked up through the adapter. Without an adapter, or with an index it has
        // no item for, nothing is sent.
        AudioItem item = (a != null ? (AudioItem)a.getItem(index) : null);

        if(item != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent service = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

                service.putExtra(
                    "com.solsarix.bible.luther.extra.TRACK_INDEX",
                    index);
                startService(service);
                // Nulling the cached label makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // Binds with the same play Intent when no binding is live; otherwise the controls
                // are refreshed now.
                if(!serviceBound)
                {
                    serviceBinding = true;
                    bindService(
                            service,
                            audioConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackControls();
                }
            }
        }
    }

    private void setPlayPauseVisible(boolean playing)
    {
        // Play and pause swap only for this playlist. Example: the service playing another
        // playlist leaves play visible and pause hidden here.
        playing = (playing && isPlayingCurrentPlaylist());

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(playing)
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
            if(playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when a service is bound, a playlist exists and the service's playlist counts
        // as the same one.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before API 23 no separate grant exists, so writing settings is always allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only a phone type of NONE blocks
        // ringtones.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text. For example, title "Intro", album "Vol 1", artist "Choir" and year
     * "99" give "Intro (Vol 1, Choir, 99)". Year alone gives "Intro (99)". Web links then get " "
     * plus their path. Without a title, the path alone is used. A non-empty result is wrapped in
     * the listening_to string; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if(item != null)
        {
            String t = item.title;
            if(t != null && t.length() > 0)
            {
                text = t;

                String albumNameElement = item.album;
                String artistNameElement = item.artist;
                String yearElement = item.year;

                boolean hasAlbumName =
                        albumNameElement != null && albumNameElement.length() > 0;
                boolean hasArtistName =
                        artistNameElement != null && artistNameElement.length() > 0;
                boolean hasYear = yearElement != null && yearElement.length() > 0;

                if(hasAlbumName || hasArtistName || hasYear)
                {
                    t = text + " (";
                    if(hasAlbumName)
                    {
                        t += albumNameElement;
                        if(hasArtistName)
                        {
                            t += ", " + artistNameElement;
                        }
                        if(hasYear)
                        {
                            t += ", " + yearElement;
                        }
                    }
                    else if(hasArtistName)
                    {
                        t += artistNameElement;
                        if(hasYear)
                        {
                            t += ", " + yearElement;
                        }
                    }
                    else if(hasYear)
                    {
                        t += yearElement;
                    }
                    t += ")";
                    text = t;
                }

                // Append the item's address for links.

                if(item.hasShareableUrl())
                {
                    // Append space if necessary.

                    if(text.length() > 0)
                    {
                        text += " ";
                    }

                    text += (item.uri);
                }
            }
            else
            {
                t = item.uri;
                if(t != null && t.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private boolean isNewTrackInfoHtml(String html)
    {
        // A null address is never new, so null stream items always skip the fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String fileName)
    {
        // True only for a bound cache service, a non-empty file name and a file that exists at the
        // service's path for that name.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void loadPlaylist(long maxAge)
    {
        // The manager loads the saved file and answers with a LOADED or NOT_LOADED broadcast
        // handled by PlaylistManagerReceiver.
        Intent service = new Intent(
                "com.solsarix.bible.luther.Audio193286.PlaylistManager.action.LOAD",
                null,
                this,
                Audio193286_PlaylistManager.class);

        service.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193286_playlist.json");
        service.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(service);
    }

    private void requestStoragePermission(int operation, int position)
    {
        // Stored before the permission check, because the rationale dialog and the runtime request
        // finish later, in callbacks that read these fields.
        pendingPermissionCode = operation;
        pendingTrackIndex = position;

        int permissionStatus = ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE");

        if(permissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted

            if(ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Explain the need first, then request the permission.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The pending operation is the request code, so
                                        // onRequestPermissionsResult can pick the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio193286.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionCode);
                                        break;
                                    }

                                    default:
                                    {
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation is necessary, we can just request the permission.

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    operation);

            // The callback method gets the result of the request.
            return;
        }

        // Permission was already granted.

        switch(operation)
        {
            case 1:
            {
                setItemAsSound(
                        position,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setItemAsSound(
                        position,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setItemAsSound(
                        position,
                        RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }

        // Avoid duplicate calls.

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int operation, final int position)
    {
        // The values are stored because the result arrives in onActivityResult after the settings
        // screen closes.
        pendingPermissionCode = operation;
        pendingTrackIndex = position;

        // Explain the need for permission and send the user to the settings screen;
        // the operation continues in onActivityResult().

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // directly.
                                intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                // 50 is the request code that onActivityResult checks.
                                startActivityForResult(
                                        intent,
                                        50);
                                break;
                            }

                            default:
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void savePlaylist()
    {
        Intent service = new Intent(
                "com.solsarix.bible.luther.Audio193286.PlaylistManager.action.SAVE",
                null,
                this,
                Audio193286_PlaylistManager.class);

        service.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193286_playlist.json");

        // The list is passed through a static field of the manager before the service starts, so
        // the SAVE request works on this exact list.
        Audio193286_PlaylistManager.setCurrentPlaylist(playlist);

        startService(service);
    }

    private void expandPlaylist()
    {
        Intent service = new Intent(
                "com.solsarix.bible.luther.Audio193286.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio193286_PlaylistManager.class);

        // Create a playlist to expand.

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Only identity and modes are set here; the manager fills the tracks from the four
        // resource arrays passed below.
        builder.name = "Audio193286/playlist_34";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();

        Audio193286_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass the track resource IDs.

        service.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio193286_track_files);
        service.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio193286_track_titles);
        service.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio193286_track_descriptions);
        service.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193286_track_types);

        service.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193286_playlist.json");

        // Asks the manager to save the list after expanding, so a later load finds it on file.
        service.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);

        // The animation runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    // Playlist Functions

    private void setupPlaylistAdapter()
    {
        // Creates the adapter on first use and otherwise points the existing adapter at the new
        // list, so the RecyclerView keeps its adapter across reloads.
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                Audio193286.this,
                                Audio193286.this,
                                Audio193286.this,
                                playlist,
                                R.layout.audio_list_row_audio193286));
            }
            else
            {
                PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();

                if(a != null)
                {
                    a.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row saved by saveListPosition.
            restoreListPosition();

            // Auto-play needs both a list and a bound service; with either missing,
            // onServiceConnected handles it later.
            if(playlist == null || audioService == null)
            {
                // Nothing to play yet.
            }
            else if(autoPlayTrack >= 0)
            {
                // Same rule as in onServiceConnected: play the requested track when the service is
                // stopped or paused on a different playlist.
                boolean play = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                if(audioService.isStopped()
                    || (audioService.isPaused() && !play))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending)
            {
                boolean isPlaying = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                if(audioService.isStopped()
                        || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The parameter shadows the playlist field and is the list that was just installed; when the
     * service's list is not identical to the field, the service's current track is carried over
     * into it.
     */
    private void syncWithServicePlaylist(Playlist playlist)
    {
        if(audioService != null && playlist != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if(serviceList != null)
            {
                Playlist.prepare();

                if(!serviceList.isIdentical(Audio193286.this.playlist))
                {
                    // A different playlist in the service is left untouched, and nothing is handed
                    // over.
                    if(!serviceList.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // Restore the current track from the service.

                    int serviceIndex = serviceList.getCurrentIndex();

                    // Falls back to searching when the service's index is -1 or points at an item
                    // other than the one playing. The search is by item first, then by uri.
                    // Example: the service on index 4 while its current item sits at 2 in the new
                    // list moves the selection to 2.
                    if(serviceIndex == -1 || !AudioItem.areSame(
                            serviceList.getItem(serviceIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null)
                        {
                            serviceIndex = playlist.indexOf(currentItem);

                            if(serviceIndex == -1)
                            {
                                serviceIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // An index that stays -1 or falls out of range leaves the current selection
                    // unchanged.
                    if(playlist.isValidIndex(serviceIndex))
                    {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }

                playlist.playerState = audioService.getState();
            }

            // The service receives the list whenever it had none, or had one with the same
            // identity.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named file, so these modes are shared with any other code that opens the same
        // preferences name.
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        // The saved value defaults to OFF, so the playlist and service fallbacks apply only when
        // no preferences object is returned.
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();

        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();

        // Defaults to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf
        // throw.
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition()
    {
        // getPreferences is private to this activity, so the saved row does not mix with other
        // screens.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if(preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the player state and current track of the list.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(position == -1)
            {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", position);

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

    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata)
    {
        String shoutcastText;

        // This is an identity comparison. Only the exact instance returned by
        // TrackMetadata2.empty() counts as empty; any other metadata object fills in the status
        // block.
        if(metadata != null && metadata != TrackMetadata2.empty())
        {
            String newlinesStr = System.getProperty("line.separator");

            // A non-empty song title is placed under the item title after two line separators.
            // Example: "Radio" and "Song" give "Radio", a blank line, then "Song".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newlinesStr + newlinesStr + metadata.getSongTitle()
                    : item.title;

            // The status block lists online or offline, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(newlinesStr)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)))
                    .append(newlinesStr)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(newlinesStr)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(newlinesStr)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Stream info has no tag fields, so artist, album and year are cleared and their sections
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(
            final AudioItem item,
            final TrackMetadata2 metadata)
    {
        // The task and loading item are cleared at once so a save before the posted run does not
        // record a pending load.
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Runs on the main thread: drops progress dialog 3, fills the fields, resets
                    // the scroll and shows dialog 2.
                    removeDialog(3);

                    fillTrackInfo(item, metadata);

                    // Reset the scroll first.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Logs whether the address was still fetchable, which is false after its
                    // status page failed.
                    String sourceParam = (isNewTrackInfoHtml(item.uri)
                            ? "Valid 7.html"
                            : "Invalid 7.html");

                    Analytics.logDetail(
                            "Audio",
                            "Show Track Info",
                            sourceParam);
                }
            });
        }
    }

    // Cache Functions

    /**
     * Synchronizes the state of the items in the playlist with the cache.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Everything is read through this reference, so it must be set before execute.
         */
        Audio193286 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean didUpdate = false;

            // Work happens only with a playlist and a bound cache service; the result reports
            // whether any cache entry changed.
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                boolean enableCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());

                    // When this playlist is not the one playing, an empty item stands in, so
                    // isCurrent is false for every row.
                    AudioItem currentItem = (playingPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    String path;
                    AudioItem item;
                    boolean isCurrent;

                    int iMax = activity.playlist.size();
                    for(int i = 0; i < iMax && !isCancelled(); ++i)
                    {
                        item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            path = item.uri;
                            isCurrent = item.isSameAs(currentItem);

                            if(activity.audioCacheService.hasItem(path))
                            {
                                CacheItem ci;
                                CacheItem.CacheState cacheState;

                                ci = activity.audioCacheService.getItem(path);
                                // A downloaded entry is reset when caching is off or its file is
                                // gone.
                                if(ci.downloaded)
                                {
                                    // Reset if caching is off or the cached file is gone.

                                    if(!(enableCache && activity.isCachedFilePresent(ci.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(
                                                path,
                                                false);
                                        didUpdate = true;
                                    }
                                }
                                else if(ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(enableCache && activity.isCachedFilePresent(ci.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(
                                                path,
                                                true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(
                                                path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }

                                // Start downloading the file if
                                // the cache status is Queued.

                                cacheState = ci.state;

                                // With auto-download on, queued entries for downloadable
                                // non-stream items start downloading.
                                if(autoDownload
                                    && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable())
                                    if(!item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if(cacheState == CacheItem.CacheState.PLAYING
                                        ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // Mark items that are no longer playing as stopped.

                                    if(!playingPlaylist || !isCurrent)
                                    {
                                        activity.audioCacheService.setItemState(
                                                path,
                                                CacheItem.CacheState.STOPPED);
                                        didUpdate = true;
                                    }
                                }
                            }

                            // Update the state of the current track.

                            if(playingPlaylist)
                            if(isCurrent)
                            {
                                CacheItem.CacheState newCacheState;
                                // The current track is marked streaming or playing by how the
                                // service plays it, or paused; any other state skips the update
                                // through continue.
                                if(activity.audioService.isPlaying())
                                {
                                    newCacheState = (activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(
                                        path,
                                        newCacheState);
                                didUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the downloaded flags and files are
                    // reconciled; play states are left alone.
                    int iMax = activity.playlist.size();

                    for(int i = 0; i < iMax && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String path = item.uri;

                            if(activity.audioCacheService.hasItem(path))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(path);

                                if(ci.downloaded)
                                {
                                    if(enableCache && activity.isCachedFilePresent(ci.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemDownloaded(
                                            path,
                                            false);
                                }
                                else
                                {
                                    if(ci.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(enableCache && activity.isCachedFilePresent(ci.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(
                                                path,
                                                true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(
                                                path,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                didUpdate = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(didUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean didUpdate = (Boolean)result;

            // The list is redrawn only after a completed run that changed something.
            if(!isCancelled() && didUpdate && activity.recyclerView != null)
            {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if(a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this playlist, so another
            // playlist's playback never changes this screen.
            if(!isPlayingCurrentPlaylist())
            {
                return;
            }

            if("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
            {
                // Receive STATE action from service.

                String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                int playerTypeValue = intent.getIntExtra(
                        "com.solsarix.bible.luther.extra.PLAYER_TYPE",
                        0);
                // valueOf throws when the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state)
                {
                    // Preparing already shows the pause button and resets the position to 0:00
                    // with the new title.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        stopBlinking();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlinking();

                        // Stopped clears a real title to empty but keeps the no_track placeholder.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackControls();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row highlights match.
                RecyclerView.Adapter a = recyclerView.getAdapter();

                if(a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
            else if("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int position = intent.getIntExtra(
                            "com.solsarix.bible.luther.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text;

                text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");

                // Keep the title cleared on stop.

                if(text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
            {
                String alertMessage =
                        intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");

                // Error messages replace the title line; a missing message changes nothing.
                if(alertMessage != null)
                {
                    setTrackTitle(alertMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.solsarix.bible.luther.Audio193286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean setQueue = true;

                // Because && binds tighter than ||, the queue is set only when a service is bound
                // and it has no list or the same list as this screen.
                if(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Audio193286.this.playlist))
                {
                    setQueue = false;
                }

                // Modes are read before the list is replaced so the new list takes on the stored
                // choices.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // Replace playlist, and maintain most of its selection state.

                Playlist playlist = Audio193286_PlaylistManager.getCurrentPlaylist();

                if(playlist != null)
                {
                    Audio193286.this.playlist = playlist;
                    Audio193286.this.playlist.repeatMode = repeatMode;
                    Audio193286.this.playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track before the adapter is rebuilt.
                    syncWithServicePlaylist(Audio193286.this.playlist);

                    setupPlaylistAdapter();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();

                    if(setQueue)
                    {
                        Audio193286.this.audioService.setPlaylist(Audio193286.this.playlist);
                        Audio193286.this.audioService.startPosition = 0;
                    }

                    updatePlaybackControls();

                    if(Audio193286.this.audioService != null
                            && isPlayingCurrentPlaylist()
                            && Audio193286.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if("com.solsarix.bible.luther.Audio193286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the list is rebuilt through expansion.
                expandPlaylist();
            }
            else if("com.solsarix.bible.luther.Audio193286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the loaded case, except the list is not saved here, since the expand
                // request already asked to save after expanding, and the refresh animation stops
                // afterwards.
                boolean setQueue = true;

                if(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Audio193286.this.playlist))
                {
                    setQueue = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist playlist = Audio193286_PlaylistManager.getCurrentPlaylist();

                if(playlist != null)
                {
                    Audio193286.this.playlist = playlist;
                    Audio193286.this.playlist.repeatMode = repeatMode;
                    Audio193286.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Audio193286.this.playlist);

                    setupPlaylistAdapter();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if(setQueue)
                    {
                        Audio193286.this.audioService.setPlaylist(Audio193286.this.playlist);
                        Audio193286.this.audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if("com.solsarix.bible.luther.Audio193286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if("com.solsarix.bible.luther.Audio193286.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String pmStatus = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");

                if(pmStatus != null)
                {
                    // valueOf throws on an unknown status; only ERROR_EXPANDING has an effect,
                    // stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(pmStatus);

                    switch(status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
