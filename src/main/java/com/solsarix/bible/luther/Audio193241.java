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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Serves as the click listener for its own control buttons and as the adapter's item-click
 * listener and context-menu creator. The PlaylistAdapter built in refreshPlaylistView therefore
 * routes row taps to onItemClick and row menus to onCreateItemContextMenu.
 */
public class Audio193241 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Static, so one policy object is shared by every instance; shouldShowAds asks it with the key
     * "none".
     */
    private static AdGate adPolicy = new AdGate();

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel as the fallback share text when a track description comes out
     * empty; starts at -1.
     */
    int currentIndex = -1;
    /**
     * Hold the chosen action (1 ringtone, 2 notification sound, 3 alarm sound) and its playlist
     * index while the write-settings screen or a storage permission prompt is open. -1 in either
     * means nothing is pending, and each outcome path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls. applyThemeColors, which onCreate calls, replaces both, and the
     * indicators use primary for an active mode and secondary for an inactive one.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound is set only by the connection callback, while serviceBindRequested is set as
     * soon as bindService is called. onStart therefore does not bind twice while a connection is
     * still pending, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private int layoutBackgroundColor;
    /**
     * Set when the cache service connects; the context menu falls back to startService intents
     * while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Feature switches for the context menu. Each one both adds the entry in
     * onCreateItemContextMenu and is checked again in onContextItemSelected before the action
     * runs.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean showShareAction = true;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item. refreshAnimating
     * records an animation requested before that item existed, so onCreateOptionsMenu can start it
     * later; both are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimating;
    private Playlist playlist;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the current
     * time label.
     */
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingTask pendingLoader;

    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing so it can be
     * saved and compared with the no-track string.
     */
    private String statusText;
    /**
     * autoPlayPending starts playback at the first track, while autoPlayTrack, when 0 or more,
     * names a specific track to start once both the service and the playlist are ready. Whichever
     * of onServiceConnected and refreshPlaylistView first has both available consumes the request
     * and resets it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Whether the track list must be expanded by the playlist manager instead of built directly;
     * saved across recreation and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * True while the details dialog is open. Both of its exit paths clear it, and it is saved so
     * the dialog state can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for the details dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Stream URL whose status page last came back bad or missing, set by the stream loader's error
     * callback. isDifferentFromLastHtml compares against it so that URL is not queried again, and
     * it is saved in the instance state.
     */
    volatile String lastBad7Html;

    /**
     * Track whose details are being fetched; onPrepareDialog for dialog 3 reads it. It is saved as
     * "GettingTrackInfo", and its presence on restore counts as the details view having been open.
     */
    AudioItem pendingTrackItem;
    /**
     * Running details loader. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once a result or failure comes in.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Text shown by the details dialog. Each loader path sets all of these before showDialog(2),
     * and all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details dialog, read from its scroll view on save and reapplied after
     * layout in onPrepareDialog; newly loaded details reset it to 0.
     */
    int trackInfoScrollY;

    private static boolean adsEnabled = true;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; callers check it for
     * null.
     */
    private AudioService audioService;
    /**
     * Runs each time the AudioService connects. It takes the service reference, refreshes the
     * controls, reconciles the two playlists, serves any pending autoplay request and redraws the
     * shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The cast throws ClassCastException unless the binder is a ServiceBinder.
            // serviceRef.get() yields the service, and the following steps still check it for
            // null.
            ServiceBinder typedBinder = (ServiceBinder)binder;
            audioService = (AudioService)typedBinder.serviceRef.get();
            serviceBound = true;

            // Reset the UI for the current track
            updatePlaybackUi();

            // A service paused on our playlist restarts the blinking current-time label, the same
            // cue the Paused broadcast gives; the other states are already covered by
            // updatePlaybackUi.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                AudioService.PlaybackState state = audioService.getState();
                switch (state)
                {
                    case Paused:
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                }
            }

            /*
             * Give the audio service our playlist if it has none; if it has a
             * playlist with the same ID, use the service's copy.
             */
            if (playlist != null && audioService != null)
            {
                // An empty or missing service playlist receives ours, and a service playlist with
                // the same id replaces ours. With a different id both are left alone, so playback
                // started from another screen is not disturbed.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Service has an empty playlist, so we'll just give it ours.
                    audioService.setPlaylist(playlist);
                    // Each hand-over in this file resets startPosition to 0, and most also turn
                    // auto-resume off.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Service has a playlist with the same ID
                    playlist = servicePlaylist;
                    // The activity now holds the service's own Playlist object, so index, shuffle
                    // and repeat changes made here reach the service too; the adapter is pointed
                    // at the same object below.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // && binds tighter than ||, so a stopped service always starts the track, while a
                // paused one starts it only when it holds a different playlist. Example: the
                // service is paused on this same playlist, so the user's pause is left alone and
                // the request is simply cleared.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    // Cleared so later reconnections and refreshPlaylistView do not replay the
                    // request.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Unlike refreshPlaylistView, this path starts track 0 without checking the
                    // service state.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn here because the mode fallbacks can now read the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service and prepares its storage as soon as it connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            ServiceBinder typedBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)typedBinder.serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file first, then passes the activity's own cache file name
            // to mergeAndDelete, so the selected file is in place before the second call.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193241_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // The pending loader is dropped along with the connection.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label and flips titleBlinkOn, so two ticks make
     * one on-off cycle. The Paused state starts it, and resetBlink stops it with the label forced
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position and updates the seek bar and time label. It
     * reposts itself after 1000 ms only while the service is playing, so it stops on its own once
     * playback pauses or stops. It also stops once onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Get and set the audio service's current position
                    int position = audioService.getCurrentPosition();

                    // A position of -1 is treated as no position, and the label then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Update only if the audio service is actually playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected final void setContentLayout()
    {
        // The layout must provide the views looked up by id in this class, including the
        // music_controls stub, the recycler and the contentAdLayout banner container.
        setContentView(R.layout.audio_main);
    }

    // region Overrides
    @Override
    protected final boolean shouldShowAds()
    {
        // Delegates to the shared policy object; the base class decides what to do with the
        // answer.
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();

        // Adds the banner to this layout's own ad container after the base class has loaded its
        // ads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses()
    {
        Resources resources = getResources();
        // Returns the shared string array of activity class names from resources.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Type label reported to the base class; the analytics calls in this class use the same
     * "Audio" category.
     */
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Screen title from its own string resource; onCreate sets the same string through
     * setActivityTitle.
     */
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio193241_activity_title);
    }

    /**
     * A color of -1 leaves the controls background as it is. The contrasting color is always
     * passed on, and -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected final void applyColors(int color, int contrastingColor)
    {
        if (color != -1)
        {
            layoutBackgroundColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(layoutBackgroundColor);
            }
        }

        applyThemeColors(contrastingColor);
    }

    /**
     * Populates a context menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int clickIndex)
    {
        // Builds the row context menu: the group id picks the action and the item id carries the
        // row index, which onContextItemSelected decodes. An invalid index or a missing playlist
        // gives an empty menu. The details entry needs an item, and the ringtone entry also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(clickIndex))
        {
            AudioItem item = playlist.getItem(clickIndex);
            if (item != null)
            {
                // Track title as the header; group 6 is the details action.
                menu.setHeaderTitle(item.title);
                menu.add(6, clickIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Groups 1 to 3 double as permission request codes later on.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, clickIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, clickIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, clickIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled)
            {
                menu.add(4, clickIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // endregion
    // region Implementation of ItemClickListener

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other row starts playback at that index and logs a
        // Play event.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        String eventName = getEventName();
        String title = getString(R.string.Audio193241_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193241");
    }

    // endregion
    // region Lifecycle methods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when the system write-settings screen is opened. If the
        // permission is now granted and an action is pending, the flow moves on to the storage
        // permission step; if it is still denied, the pending action is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Granted with nothing pending does nothing.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    saveToStorageWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // region Dialogs
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the two managed dialogs: 2 shows track details, and 3 is the indeterminate
        // progress shown while they load; other ids go to the base class. Managed dialogs are
        // created once and reused by showDialog until removeDialog discards them, and
        // onPrepareDialog runs on every show.
        Dialog dialog;

        switch (id)
        {
            case 2: // Track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // rebuilt after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: // Progress
            {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the loader and forgets the pending
                        // track. removeDialog discards the instance so the next request builds a
                        // fresh one. If no loader is running, the cancel only dismisses the
                        // dialog.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener serves OK and Cancel; callers tell them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Fills the details dialog from the trackInfo fields when id is 2, and starts the background
     * load when id is 3. Because it runs on every showDialog(3), each show of the progress dialog
     * launches a new loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Nothing is filled when the flag is false, so the view keeps whatever it last held.
            if (showingTrackInfo)
            {
                View artistHeading;
                View artistLine;
                TextView artistText;
                View albumHeading;
                View albumLine;
                TextView albumText;
                View yearHeading;
                View yearLine;
                TextView yearText;
                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastText;
                View descriptionHeading;
                View descriptionLine;
                TextView descriptionText;
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the no-title string instead.
                        titleText.setText((trackInfoTitle != null && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description all follow one pattern. A
                    // non-empty value shows the heading, divider line and text, while null or
                    // empty hides all three with GONE so no blank row is left.
                    if (trackInfoArtist != null && (trackInfoArtist.length() > 0))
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
                            artistText.setText(trackInfoArtist);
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

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0))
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
                            albumText.setText(trackInfoAlbum);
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

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && (trackInfoYear.length() > 0))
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
                            yearText.setText(trackInfoYear);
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

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0))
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
                            shoutcastText.setText(trackInfoShoutcast);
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

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && (trackInfoDescription.length() > 0))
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
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the scroll view has been laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // trackInfoScrollY comes from onSaveInstanceState, or is 0 for freshly
                            // loaded details.
                            if (scrollView != null)
                            {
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
        }
        else if (id == 3)
        {
            // Live streams query the stream status unless the URL has already failed. Other tracks
            // have their tags read, either from an asset file descriptor or by URI. A null pending
            // track ends in a deferred error toast.
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A stream URL that last failed, or a null URL, skips the query and shows the
                    // details with empty metadata.
                    if (isDifferentFromLastHtml(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;

                        MediaCallbacks.Listener callback = new MediaCallbacks.Listener()
                        {
                            @Override
                            public final void onMetadata(final TrackMetadata2 metadata2)
                            {
                                // The result goes to showTrackInfo, which switches dialogs on the
                                // UI thread.
                                showTrackInfo(audioItem, metadata2);
                            }

                            @Override
                            public final void onError(String streamUrl, int code)
                            {
                                // A stream without a usable status page is not asked again.
                                if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE)
                                {
                                    lastBad7Html = streamUrl;
                                }
                            }
                        };

                        // Stored before execute so a cancel of the progress dialog can reach it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{ audioItem.uri });
                    }
                    else
                    {
                        // Empty metadata leaves only the title and description in the dialog.
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = audioItem;

                    MetadataCallback callback = new MetadataCallback()
                    {
                        @Override
                        public final void onMetadataLoaded(TrackMetadata metadata)
                        {
                            // Runs on the UI thread. The file's tags fill artist, album and year;
                            // without tags they stay empty.
                            removeDialog(3);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            trackInfoTitle = audioItem.title;
                            // Null metadata gives empty strings, so onPrepareDialog hides the
                            // artist, album and year rows; shoutcast text is always empty for
                            // files.
                            trackInfoArtist = (metadata != null ? metadata.artist : "");
                            trackInfoAlbum = (metadata != null ? metadata.album : "");
                            trackInfoYear = (metadata != null ? metadata.year : "");
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };

                    // Assets are opened as file descriptors on this thread; other URIs go to
                    // FileInfoTask as strings.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoLoader = assetInfoTask;
                        try
                        {
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String url = audioItem.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // The URL is the path, unless we have a folder set.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            // The loader is dropped, and the error is posted so the progress
                            // dialog is removed only after the current showDialog(3) call has
                            // finished.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio193241.this, R.string.unable_to_get_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoLoader = fileInfoTask;
                        fileInfoTask.execute(new String[]{ audioItem.uri });
                    }
                }
            }
            else
            {
                // Reached when there is no pending track, for example after a recreation that
                // restored none.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio193241.this, R.string.unable_to_get_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata)
    {
        // Loader state is cleared at once. The dialog switch is posted to the handler, which was
        // created with the activity and so runs on the UI thread.
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label re-checks lastBad7Html when the post runs, so it reports whether
                    // the URL counted as failed at that moment.
                    Analytics.logDetail("Audio", "Show Track Info", isDifferentFromLastHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 metadata)
    {
        String shoutcastInfo;
        // TrackMetadata2.empty() is compared by reference, so only that exact instance counts as
        // having no metadata.
        if (metadata != null && metadata != TrackMetadata2.empty())
        {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is added below the track title after a blank line. Example:
            // track title "Station" with song "Hymn" gives "Station", an empty line, then "Hymn".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            // One line each for the online state (status not 0 means online), current and unique
            // listeners, peak listeners, maximum listeners and bitrate, joined with the platform
            // line separator.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Stream details always clear artist, album and year, so those rows stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // endregion
    // region Options menu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflates the menu, then shows share as an always-visible icon or removes it, and keeps
        // or removes refresh. The refresh item is stored so the refresh animation can run on it.
        // An animation requested earlier starts now that the item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio entry that matches the current modes each time the menu opens. For
        // shuffle, only SEQUENTIAL maps to off; any other mode checks on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemID = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = submenu.findItem(itemID);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null)
            {
                // ALL_TRACKS and ONE_TRACK have their own entries; every other mode checks off.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemID;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        itemID = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        itemID = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                    {
                        itemID = R.id.repeat_mode_off;
                    }
                }

                MenuItem item = submenu.findItem(itemID);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // endregion
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the local broadcast manager, inflates the controls and wires the buttons and
        // list. It then restores the track-details and status state and reads any autoplay
        // request. Next it either builds the playlist or asks the playlist manager for it, and it
        // applies theme colors last.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193241_activity_title);

        // The controls are inflated from a stub. NO_ID leaves the inflated root with the id from
        // its own layout, which is what applyColors looks up as R.id.music_controls.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // A layout without the stub skips inflation, and the lookups below then find whatever
        // controls the layout has.
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            // A null result hides the stub so it takes no space.
            if (musicControlsView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Each button found in the layout sends its clicks to onClick, which branches on the view
        // id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        // Set up the view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // measuring itself again on each change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True when the details dialog was open, or a details load was under way, before
        // recreation; it selects the playlist's maximum age below.
        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // A restored pending track means a details load was under way, which counts as showing
            // details.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was closed at save time and the key was not written.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Reapplies the saved status so a message or error survives rotation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Saved state wins over the launch intent. After a recreation the intent's autoplay
            // request is therefore not replayed once it has been consumed, because -1 is what gets
            // saved then.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create.
        autoPlayPending = false;

        /*
         * If the playlist manager isn't loading, this activity initializes
         * its playlist here.
         */
        if (!Audio193241_PlaylistManager.isLoading(this))
        {
            // Decided from the track types and files arrays. The playlist is built here only when
            // the manager is idle; if it is loading, its broadcast delivers the playlist instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193241_track_types, R.array.Audio193241_track_files);
            if (playlistExpandable)
            {
                // Expandable lists get the refresh action.
                needRefreshAction = true;

                // When restoring track info, load the cached playlist regardless of its age.
                long maxAgeMilliSecs = !showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // Normal starts pass DateUtils.DAY_IN_MILLIS, one day, as the maximum age, while
                // restoring details passes 0.
                loadPlaylist(maxAgeMilliSecs);
            }
            else
            {
                /*
                 * The track list is static (e.g., it specifies files from
                 * assets); therefore, we can initialize our playlist right away.
                 */
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                // Name and id match those used by expandPlaylist, so both paths build playlists
                // that isSamePlaylist can match.
                playlistBuilder.name = "Audio193241/playlist_22";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(
                        this, R.array.Audio193241_track_files,
                        R.array.Audio193241_track_titles, R.array.Audio193241_track_descriptions, R.array.Audio193241_track_types
                );

                // Modes come from the stored preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choice.
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Installs or updates the adapter, restores the list position and serves autoplay
                // if the service is ready.
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags are worked out here; a restored state already brought
            // them from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio193241_track_types, R.array.Audio193241_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Before the menu exists this only records the request in refreshAnimating.
            if (Audio193241_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, contentAdLayout);

        // The rotation is read only when a default display is returned.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();

        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // Initialize colors with an invalid int to ensure that we use the default color.
        applyThemeColors(-1);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running details load so its callback does not act after destruction. On
        // recreation, onSaveInstanceState has run before onDestroy and already stored the pending
        // track.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;

        // Forget our service reference
        audioService = null;

        // Stops the blink ticks.
        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the list position and playlist state on every pause, so a later create or refresh
        // can restore it.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; the base class
        // supplies the actual object.
        retainedInstance = true;
        Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from saveToStorageWithPermission. A grant runs the saved
        // action on pendingTrackIndex, and a denial does nothing. The pending state is cleared
        // afterwards in every case, including codes handled by the base class.
        switch (requestCode)
        {
            case 1: // Ringtone
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: // Notification sound
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: // Alarm sound
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed. An EXPANDED status from the manager triggers a
        // fresh expand, and SAVED reloads the file with a one-day age limit. Any other status
        // changes nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio193241_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Keys match those read in onCreate; the pending track is written only when one exists.
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the key is left out and restores as 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Binds the audio and cache services once per start and registers the three local
        // receivers if they are not registered yet. It then refreshes the controls, which show the
        // idle state until the service connects.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.solsarix.bible.luther.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            // Player type 0 also goes with the Play button's intent and the Cache-and-Play intent.
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and resets the field, so start and stop stay paired.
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
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193241.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no service yet this resets the seek bar, times and title to the idle state.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already busy saving.
        if (playlistExpandable &&
            !Audio193241_PlaylistManager.isBusySaving(this))
        {
            // The expandable list is saved through the manager before the connections go away.
            savePlaylist();
        }

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A requested bind is undone even if the connection has not arrived yet. The cache
        // connection uses the same flag because both were bound together in onStart.
        boolean bindsMade = serviceBindRequested;
        if (serviceBound || bindsMade)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || bindsMade)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister the local broadcast receivers.

        if (audioServiceReceiver != null)
        {
            // Broadcasts sent while stopped are not seen; onStart and updatePlaybackUi bring the
            // controls up to date instead.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear cached widgets while we are not visible.
        trackTitleView = null;
        // Clearing seekBar also stops progressRunnable from reposting; the cached views are looked
        // up again the next time they are needed.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    // endregion

    // region Menu options
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items handled here return true. Shuffle items update the mode and still return false, so
        // the base class also sees them. The base class also gets repeat items when there is no
        // playlist, and any unknown id.
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId())
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
            {
                // There is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share:
            {
                // With a prepared service, the message is the now-playing text wrapped in the
                // listening_to string, skipped when it equals the no-track text, then the current
                // item's URL if shareable. Example: text "T" and shareable URL "u" give
                // listening_to("T") followed by " u". Without a prepared service the playlist's
                // current item is described instead, and an empty message falls back to the track
                // label.
                String msg = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0))
                    {
                        if (!nowPlayingText.equals(getString(R.string.no_track)))
                        {
                            msg = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    AudioItem listeningTo = audioService.getCurrentItem();
                    if ((listeningTo != null) && listeningTo.hasShareableUrl())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }

                        msg += listeningTo.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        msg = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Action and class both come from the service, so the stop request goes to the
                    // running service class.
                    Intent stopActionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopActionIntent);
                }
                break;
            }
            // Shuffle is set even without a playlist, since setPlaylistMode also updates the
            // service list, the indicator and the preferences.
            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat items need a playlist; without one the item is passed on to the base
                // class.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.refresh:
            {
                // The position is saved first because the expanded list is reinstalled by
                // refreshPlaylistView, which restores the saved position.
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String title = getString(R.string.Audio193241_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193241");
                Analytics.logDetail("Audio", "Refresh", null);
                break;
            }
            default:
            {
                handled = false;
            }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    // endregion

    // region View.OnClickListener methods
    @Override
    public void onClick(View view)
    {
        // Play hands our playlist to the service and starts it at the playlist's current index, or
        // 0 without a playlist, while pause and stop go straight to the service. Previous and next
        // drive the service only when it holds our playlist; otherwise they move the selection in
        // the local list and redraw it without starting playback. The indicator buttons cycle the
        // modes and show a toast.
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service takes over our playlist whatever it was playing before.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playActionIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    playActionIntent.putExtra(
                            "com.solsarix.bible.luther.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0
                    );
                    playActionIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(playActionIntent);

                    String eventName = getEventName();

                    String title = getString(R.string.Audio193241_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193241");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseActionIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(pauseActionIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopActionIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(stopActionIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // isCurrentPlaylistPlaying also implies audioService is not null, which the intent
                // below needs.
                if (isCurrentPlaylistPlaying())
                {
                    Intent prevActionIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(prevActionIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent nextActionIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(nextActionIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            }
            else if (id == R.id.indicator_shuffle)
            {
                // SEQUENTIAL switches to SHUFFLE, and every other mode switches to SEQUENTIAL.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    // endregion

    // region onContextItemSelected
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        int index = item.getItemId();

        // The item ID carries the playlist index of the clicked row, set by onCreateItemContextMenu or
        // the adapter; -1 means no row. The group ID selects the action, and groups 1 to 3 double
        // as the permission request codes.
        if (index != -1)
        {
            // Groups 1 to 3 first need write-settings access, requested through a confirm dialog
            // and the system settings screen, and then storage permission; both steps carry the
            // group as the request code.
            int groupId = item.getGroupId();
            Intent shareIntent = null;
            switch (groupId)
            {
                case 1: // Save as ringtone
                {
                    if (ringtoneEnabled)
                    {
                        // Below API 23 canWriteSettings is always true, so the flow goes straight
                        // to the storage step.
                        if (canWriteSettings())
                        {
                            saveToStorageWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case 2: // Save notification sound
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveToStorageWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case 3: // Save alarm sound
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveToStorageWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                case 4: // Share track
                {
                    if (contextShareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // describeTrack returns an empty string only when the item has
                                // neither a title nor a URI.
                                String msg = describeTrack(audioItem);

                                if (msg.length() == 0)
                                {
                                    msg = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                case 6: // Track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // onPrepareDialog for id 3 reads this track and starts its loader.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Downloads a non-live track and plays it once the download ends. A PLAY intent
                // for AudioService is wrapped in a PendingIntent and handed to the cache service,
                // either through the bound service or through a DOWNLOAD intent.
                case 11: // Cache and Play
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // PendingIntent.getService matches existing PendingIntents on action,
                            // data, component and request code but not on extras. With flag 0, a
                            // repeated code could therefore return an older PendingIntent carrying
                            // another track's index. Each PendingIntent here takes its code from
                            // RequestCodes.next.
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The prefix and the nested load PendingIntent travel with the play
                            // intent, along with the playlist id and, when present, the track
                            // title.
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193241_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                            }
                            // Builds the manager's load intent for the same playlist file that
                            // loadPlaylist and savePlaylist use.
                            Intent loadIntent = Audio193241_PlaylistManager.newLoadIntent(this, "Audio193241_playlist.json");
                            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // The bound service is called directly; without it the same
                                // request is sent as a DOWNLOAD intent with autoplay on.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(serviceIntent);
                                }

                                String eventName = getEventName();
                                String activityTitle = getString(R.string.Audio193241_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio193241");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: // Cache
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Without a bound cache service the download is requested by intent
                            // with autoplay off.
                            if (audioCacheService == null)
                            {
                                Intent serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: // Cancel Download
                {
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    if (playlist != null && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Tune In and Play share one path.
                case 14: // Tune In
                case 15: // Play
                {
                    playTrackAt(index);
                    String eventName = getEventName();
                    String title = getString(R.string.Audio193241_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193241");
                    break;
                }
                // Pause acts only on the row that is the current track of the playlist the service
                // holds; any other row is ignored. Stop below follows the same rule.
                case 16: // Pause
                {
                    if (audioService == null || playlist == null)
                    {
                        break;
                    }

                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    boolean sameTrack = samePlaylist && playlist.isCurrentIndex(index);

                    if (!sameTrack)
                    {
                        break;
                    }

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseActionIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(pauseActionIntent);
                    break;
                }
                case 17: // Stop
                {
                    if (audioService == null || playlist == null)
                    {
                        break;
                    }

                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    boolean sameTrack = samePlaylist && playlist.isCurrentIndex(index);

                    if (!sameTrack)
                    {
                        break;
                    }

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopActionIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(stopActionIntent);
                    break;
                }
                // On the current track the service seeks to 0 and the cache's saved progress for
                // the row is reset. On any other track only the saved progress is reset, which
                // needs the bound cache service. The list is redrawn only when something changed.
                case 18: // Restart
                {
                    if (audioService == null || playlist == null)
                    {
                        break;
                    }

                    boolean contextMenuRestart = false;

                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    boolean sameTrack = samePlaylist && playlist.isCurrentIndex(index);

                    if (sameTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }

                        contextMenuRestart = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            contextMenuRestart = true;
                        }
                    }

                    if (contextMenuRestart)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deleting goes to the bound cache service when there is one, otherwise through a
                // DELETE intent.
                case 19: // Delete
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Other group ids go to the base class, and so does item id -1 below.
                default:
                {
                    result = super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    // endregion

    // region Content-related methods
    private void restoreListPosition()
    {
        // Scrolls the list back to the row saved by saveListPosition, or row 0 when nothing was
        // saved. getPreferences uses a file private to this activity class.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, as with an empty list or one row taller than the
            // screen, and is stored as 0.
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1)
            {
                visibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", visibleIndex);
                    if (playlist != null)
                    {
                        // Also stores the playlist's player state name and current index when a
                        // playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // Sets the repeat icon and its tint. OFF uses the plain icon with secondaryColor,
        // ONE_TRACK the repeat-one icon with primaryColor, and ALL_TRACKS the plain icon ending in
        // primaryColor. Any other value sets the plain icon with secondaryColor and returns early.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            Drawable d;
            int color;
            switch (mode)
            {
                case OFF:
                {
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK:
                {
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(d);
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default:
                {
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode newMode)
    {
        // SEQUENTIAL resets the icon and tints it secondaryColor. SHUFFLE keeps the current
        // drawable and tints it primaryColor. Other values fall back to the plain icon in
        // secondaryColor.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            Drawable d;
            int color;
            switch (newMode)
            {
                case SEQUENTIAL:
                {
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(d);
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = primaryColor;
                    break;
                }
                default:
                {
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyThemeColors(int color)
    {
        /*
         * If an invalid color was passed in, then we attempt to get a theme color.
         */
        if (color == -1)
        {
            // With -1, the text color of the toolbar theme becomes primaryColor. If the theme
            // attribute does not resolve (resource id 0), primaryColor keeps its previous value.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // secondaryColor equals primaryColor unless the toolbar theme resolves, in which case
        // ThemeUtils derives it from the theme and primaryColor.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Playback buttons and the time and title texts take primaryColor. The shuffle and repeat
        // indicators take secondaryColor until their update methods set the mode tint.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }
    // endregion

    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field. With no service, or a service
        // holding another playlist, the controls go idle: the bar is disabled at 0, times read
        // 0:00, the title shows no track, blinking stops and the list is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // A prepared service gives the bar its duration as maximum; an unprepared one
                // leaves the bar enabled at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, no status exists, or
                    // the status is the no-track text, so a message set by a broadcast is not
                    // overwritten. playTrackAt clears trackTitleView to force the replacement.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the polling loop; progressRunnable keeps reposting itself while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        // Update the seek bar only if the audio service is actually playing
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seek when the user changes the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service holds our playlist; the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Not in use
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Not in use
                    }
                });

                // Shows pause while playing and play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // Asks the playlist manager to load the saved playlist file no older than maxAgeMilliSecs.
        // The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which starts an expand.
        Intent loadPlaylistIntent = new Intent(
            "com.solsarix.bible.luther.Audio193241.PlaylistManager.action.LOAD",
            null,
            this,
            Audio193241_PlaylistManager.class
        );

        loadPlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193241_playlist.json");
        loadPlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadPlaylistIntent);
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to expand the track list from the resource arrays and save the
        // result to the playlist file. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, then
        // stops the refresh animation started at the end.
        Intent expandPlaylistIntent = new Intent(
            "com.solsarix.bible.luther.Audio193241.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio193241_PlaylistManager.class
        );

        // The template carries the same name and id as the static playlist built in onCreate, plus
        // the current modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193241/playlist_22";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Save the playlist, so it reflects the latest modes.
        Audio193241_PlaylistManager.setLastPlaylist(builder.build());

        // Stuff the file array, titles, descriptions, and track type IDs.
        expandPlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193241_track_files);
        expandPlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193241_track_titles);
        expandPlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193241_track_descriptions);
        expandPlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193241_track_types);

        expandPlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193241_playlist.json");
        // With saving requested here, the EXPANDED branch of the receiver does not save the list
        // again.
        expandPlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        // The intent carries only the file name. The playlist itself reaches the manager through
        // its static setLastPlaylist slot, which is set before the service is started.
        Intent savePlaylistIntent = new Intent(
                "com.solsarix.bible.luther.Audio193241.PlaylistManager.action.SAVE",
                null,
                this,
                Audio193241_PlaylistManager.class
        );

        savePlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193241_playlist.json");
        Audio193241_PlaylistManager.setLastPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        String result = "Audio".toLowerCase() + "_event";
        return result;
    }

    private void refreshPlaylistView()
    {
        // Creates the adapter on first use, with this activity as click listener and context-menu
        // creator, or swaps the playlist into the existing adapter. It then restores the saved
        // list position and serves a pending autoplay request.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193241));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // Same rules as in onServiceConnected: a stopped service always starts, and a paused
            // one only when it holds a different playlist. The request is cleared either way, so
            // it runs once.
            if (autoPlayTrack >= 0)
            {
                boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused()
                        && (!playlistsAreSame)))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                // Unlike the connection callback, track 0 starts here only when the service is
                // stopped, or paused on another playlist.
                boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused()
                        && (!playlistsAreSame)))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file holds the shuffle and repeat modes, apart from the per-activity
        // file used for the list position.
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Stored mode first, then the playlist's, then the service's, then OFF. loadRepeatMode
        // defaults a missing key to OFF, so the later fallbacks apply only when getPrefs gives
        // null.
        Playlist.RepeatMode result = loadRepeatMode();

        if (result == null)
        {
            /*
             * Use the playlist's value, if there is one.
             */
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            /*
             * Otherwise, use the audio service's value, if there is one.
             */
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            /*
             * Otherwise, by default, let's not repeat.
             */
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order for shuffle: stored mode, playlist, service, then SEQUENTIAL.
        Playlist.ShuffleMode result = loadShuffleMode();

        if (result == null)
        {
            /*
             * Use the playlist's value, if there is one.
             */
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            /*
             * Otherwise, use the audio service's value, if there is one.
             */
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            /*
             * Otherwise, by default, let's not shuffle.
             */
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Enum.valueOf throws IllegalArgumentException if the stored text names no constant.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
    {
        // Pushes the mode to the service, our playlist, the indicator and the preferences, then
        // shows the description as a toast when one is given. Menu selections pass null and get no
        // toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode sees the new value.
                editor.commit();
            }
        }

        if ((description != null) && (description.length() > 0))
        {
            showToast(description);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String description)
    {
        // Our playlist is reshuffled each time SHUFFLE is chosen, even when it was already
        // shuffled.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameOrder reports that its order
            // differs from ours. Without our playlist it counts as different.
            boolean shuffleIsShared = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (!shuffleIsShared))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((description != null) && (description.length() > 0))
        {
            showToast(description);
        }
    }

    private void playTrackAt(int index)
    {
        // Marks the index as current, then looks the item up through the adapter. Without an item
        // or a service only the index change remains. Otherwise our playlist goes to the service
        // and a PLAY intent with the index is started.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent playActionIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );

                playActionIntent.putExtra(
                    "com.solsarix.bible.luther.extra.TRACK_INDEX",
                    index
                );
                startService(playActionIntent);

                // Clearing the cached view makes updatePlaybackUi replace the title with the
                // now-playing text.
                trackTitleView = null;

                /*
                 * Make sure the service is bound so that we receive status updates.
                 */
                if (!serviceBound)
                {
                    // Binding with the play intent, which names AudioService as its component,
                    // makes sure state broadcasts reach the controls. When the service is already
                    // bound, the controls are refreshed at once instead.
                    serviceBindRequested = true;
                    bindService(
                        playActionIntent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE
                    );
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /*
     * Hands a newly loaded playlist to the audio service, keeping the
     * current track when the service already plays a playlist with the same ID.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Needs a service and a new playlist. A service with no playlist simply receives the new
        // one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service holds exactly our current playlist, index matching is skipped
                // and only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // A service playing a playlist with another id is left alone, and the new
                    // playlist is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is used if it still points at the item being played.
                    // Otherwise the new playlist is searched for that item, first by item, then by
                    // URI. Example: the service plays X while its list holds Y at its index 3, and
                    // X sits at index 5 of the new list, so the new list's index becomes 5.
                    int currentItemIndex = servicePlaylist.getCurrentIndex();
                    if ((currentItemIndex == -1)
                        || (!AudioItem.areSame(servicePlaylist.getItem(currentItemIndex), audioService.getCurrentItem()))
                    )
                    {
                        AudioItem listeningTo = audioService.getCurrentItem();
                        if (listeningTo != null)
                        {
                            currentItemIndex = newPlaylist.indexOf(listeningTo);
                            if (currentItemIndex == -1)
                            {
                                currentItemIndex = newPlaylist.indexOfUri(listeningTo.uri);
                            }
                        }
                        else
                        {
                            currentItemIndex = -1;
                        }
                    }

                    // An index of -1, or one beyond the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentItemIndex))
                    {
                        newPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }

                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // region Broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts to the service broadcasts registered in onStart, but only when the service
            // holds our playlist, so playback from another screen does not change these controls.
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                // The service is not playing our playlist.
                return;
            }

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused shows play and starts the blinking time label, while Playing
                    // refreshes the controls and stops the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the bar and time, shows play and stops blinking. It also
                    // clears the title unless the title already shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the now-playing text and the pause button at once, with the
                    // bar and time at 0.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Each state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position changes move the bar and label; the position is 0 when the extra is
                    // missing.
                    int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped, any other
                // text is replaced by "" unless the title already shows the no-track text,
                // matching the Stopped case above.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title text.
                String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager broadcasts. A load or expand result becomes the
            // activity's playlist, a failed load starts an expand, and an expand error stops the
            // refresh animation.
            String action = intent.getAction();

            if ("com.solsarix.bible.luther.Audio193241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced, because it compares the service's
                // playlist with the old one. It is true when the service has no playlist or one
                // with the same id.
                boolean serviceStarted = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through its static slot rather than in the
                // intent.
                Playlist newPlaylist = Audio193241_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list back with the applied modes.
                    savePlaylist();

                    // A service with no playlist, or with the same one, takes the loaded list
                    // after syncServicePlaylist has copied its current track and state.
                    if (serviceStarted)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the controls and restarts the blink if the service is paused on
                    // this playlist.
                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            switch (state)
                            {
                                case Paused:
                                    if (blinkTimer != null)
                                    {
                                        blinkTimer.start();
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
            else if ("com.solsarix.bible.luther.Audio193241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old saved playlist falls back to expanding the list from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.solsarix.bible.luther.Audio193241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except the list is not saved here, since the
                // expand request asked the manager to save it. The refresh animation stops even
                // when no playlist came back.
                boolean serviceStarted = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio193241_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceStarted)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.solsarix.bible.luther.Audio193241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.solsarix.bible.luther.Audio193241.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatus = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");

                if (playlistStatus != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for an unknown status; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus2 = PlaylistStatus.valueOf(playlistStatus);
                    switch (playlistStatus2)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                        }
                    }
                }
            }
        }
    }
    // endregion

    // region Helpers
    // region Information and queries
    private boolean canWriteSettings()
    {
        boolean result;

        // From API 23, writing system settings needs a grant checked at run time; older releases
        // have no such check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            // PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager is
            // treated as having one.
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted()
    {
        // Ringtones are set only when external storage reports MEDIA_MOUNTED.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds a playlist with our id, whether it is playing, paused or
        // stopped; many UI updates are gated on it.
        boolean result = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    private boolean cacheFileExists(String fileName)
    {
        // False without a bound cache service or with a null or empty file name; otherwise it
        // checks the file at the path the cache service gives.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void resetBlink()
    {
        // Stops blinking with the label forced visible, so the label never stays hidden mid-cycle;
        // does nothing before the label has been looked up.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isDifferentFromLastHtml(String currentHtml)
    {
        // A null URL gives false, so such streams skip the status query. Any other URL counts as
        // different unless it equals the last failed one.
        boolean result = (currentHtml != null) && !currentHtml.equals(lastBad7Html);
        return result;
    }

    /**
     * Example: title "Song", artist "A", year "1999", shareable url "u" give "Song (A, 1999) u",
     * which is then wrapped in the listening_to text. Without a title only the URL is used. With
     * neither, the result is empty, so the caller falls back to the track label.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Example: no artist, album "B" and year "2000" give "Song (B, 2000)". A year
                // alone gives "Song (2000)", and none of the three leaves "Song" unchanged.
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            title += album;
                            if (haveYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (haveYear)
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                description = title;
                if (item.hasShareableUrl())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }

                    description += item.uri;
                }
            }
            else
            {
                // With no title, the URI is used as it is, whether or not it is shareable.
                // Example: an empty title and URI "u" give listening_to("u").
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        // The wrapping happens only for non-empty text, so callers can test for an empty result.
        String result = description.length() > 0 ? getString(R.string.listening_to, description) : description;
        return result;
    }
    // endregion

    private void setCurrentTime(String timeCode)
    {
        // Looks the label up once and caches it; nothing happens while it cannot be found.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeCode);
        }
    }

    private void setTotalTime(String timeCode)
    {
        // Same lazy lookup for the total time label.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeCode);
        }
    }

    // region Ringtones
    private String getRingtoneTypeName(int type)
    {
        // Maps the three RingtoneManager types to their display names; any other type throws
        // IllegalArgumentException. Callers pass only these three.
        int id = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
            }
        }

        String result = getString(id);
        return result;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        // Stored before the dialog so onActivityResult can resume the action after the settings
        // screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                // The negative button and any other button drop the pending action; the positive
                // button keeps it for onActivityResult.
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system screen where the user grants write-settings access to
                        // this package; the result returns to onActivityResult with request code
                        // 50.
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };

        // Cancelling the dialog drops the pending action, the same as the negative button.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void saveToStorageWithPermission(final int requestCode, final int position)
    {
        // Stored first so onRequestPermissionsResult can finish the action after a prompt.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, a confirm dialog explains the need before
            // the prompt; otherwise the prompt is shown at once. Either way the method returns,
            // and the action continues in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is the pending action code, 1 to 3, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(
                                        Audio193241.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode
                                );
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(
                        Audio193241.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
            }
            return;
        }

        // Permission is already granted, so the action runs now and the pending state is cleared.
        switch (requestCode)
        {
            case 1: // Ringtone
            {
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: // Notification sound
            {
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: // Alarm sound
            {
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setAsRingtoneOrSound(int clickIndex, int type)
    {
        // Checks in order that storage is mounted, a playlist exists, the index holds an item, the
        // item is not a live stream, and, for ringtones, that telephony exists; each failure shows
        // its own toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
        // type.
        if (isExternalStorageMounted())
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(clickIndex))
                {
                    item = playlist.getItem(clickIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    // endregion

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is kept and reused, so quick mode changes update its text instead of
            // stacking new toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startRefreshAnimation()
    {
        // With the menu item present, its action view is expanded and no request is remembered.
        // Without it, the request waits in refreshAnimating for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Collapses the action view if the item exists, and always clears the remembered request.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so onSaveInstanceState and the
        // no-track comparisons see the latest text.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while playing our playlist, and play otherwise. When both buttons
        // exist, exactly one is visible.
        boolean onCurrentPlaylist = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (onCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (onCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // endregion

    // region Cache update task
    /*
     * Brings the cache states of the playlist's items in line with the
     * cached files and the audio service's playback state.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Must be assigned before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio193241 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // Returns Boolean true when any cache entry changed, which makes onPostExecute redraw
            // the list. Each loop checks isCancelled, so the cancel in onStop ends it early.
            Playlist currentPlaylist = activity.playlist;
            boolean refreshList = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for nothing playing from our playlist, so no row
                    // matches as current.
                    AudioItem listeningTo = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(listeningTo);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A downloaded item keeps its downloaded flag only while caching is
                                // enabled and its file still exists on disk; otherwise the flag is
                                // cleared.
                                if (cacheItem.downloaded)
                                {
                                    // Example: an entry flagged downloaded whose file was deleted
                                    // from disk loses the flag. So does every downloaded entry
                                    // while caching is disabled.
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        refreshList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An entry in the DOWNLOADED state without the flag gets the
                                    // flag back when its file exists and caching is on, and drops
                                    // to NONE otherwise. The list is redrawn in both cases.
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // With auto-download on, queued entries start downloading if their
                                // track is downloadable and not live.
                                if (downloadEnabled && (cacheItemState == CacheItem.CacheState.QUEUED))
                                {
                                    // Start queued downloads of cacheable, non-live items.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if (((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !currentTrack))
                                {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track of our playlist is set to STOPPED.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it is.
                            if (samePlaylist && currentTrack)
                            {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying())
                                {
                                    playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, playState);
                                refreshList = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flags are reconciled. Entries
                    // whose flag is valid, and entries in other states, are skipped.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshList = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(refreshList);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;
            // Redraws only when the task was not cancelled, something changed and the list view
            // still exists.
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // endregion
}
