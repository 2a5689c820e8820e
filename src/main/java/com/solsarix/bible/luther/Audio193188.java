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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item click and
 * context menu handler; setupRecyclerAdapter passes this object three times to PlaylistAdapter, so
 * list taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio193188 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator
{
    /**
     * Filled in by audioServiceConnection once the bind completes and cleared in onDestroy; until
     * the first connection it is null, which is why nearly every method checks it before use.
     */
    private AudioService audioService = null;
    /**
     * Looked up again by updatePlaybackControls on every call and set to null in onStop, so it
     * always refers to a view of the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Set to null by playTrack and onStop; a null value is one of the conditions under which
     * updatePlaybackControls replaces the title with the service's now playing text.
     */
    private TextView trackTitleText;
    /**
     * Holds the last text given to setTrackTitle, even when the view was missing; it is compared
     * with the no_track string to decide whether a new title may overwrite it, and it is saved and
     * restored under "StatusText".
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Overwritten in onStart from PodcastPreferences; the intents in this class still send a
     * player type of 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Passed to TrackLabels.getLabel when a share has no other text to send; it starts at -1.
     */
    int trackIndex = -1;
    /**
     * A single Toast is kept so that rapid shuffle and repeat taps replace the text of the shown
     * toast instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Colour for enabled controls and active mode indicators; applyThemeColors replaces this ARGB
     * default with the theme or the configured primary colour.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Colour for mode indicators that are switched off; derived from activeColor in
     * applyThemeColors.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Background for the music controls bar, set only when applyColors receives a primary colour
     * other than white.
     */
    private int controlsColor;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors serviceBound for the cache service connection and is cleared in onStop and on
     * disconnect.
     */
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop so a background sync cannot post into a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A white primary colour leaves the controls bar with its layout background; the secondary
     * colour always goes on to applyThemeColors for the buttons and texts.
     */
    @Override
    protected final void applyColors(int primary_color, int secondary_color)
    {
        if (primary_color != Color.WHITE) {
            controlsColor = primary_color;
            LinearLayout controls_layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls_layout != null) {
                controls_layout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(secondary_color);
    }

    /**
     * Which sound the user asked for (1 ringtone, 2 notification, 3 alarm) and for which playlist
     * position, kept across the confirm dialog, the system permission prompt and the settings
     * screen; -1 in either field means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; ringtone, notification and alarm start disabled and share
     * starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share action is pinned to the toolbar with an icon, otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareIconEnabled = true;

    /**
     * Static, so it is shared by every instance of this activity for the life of the process.
     */
    private static boolean isFirstTime = true;
    /**
     * Static gate consulted by shouldShowAds for every instance of this activity.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * True when the track resources need expanding by the playlist manager; it controls whether
     * the playlist is loaded and saved through that service and is kept in the saved instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Set when a progress animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts the animation once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is only set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Requests that track 0 be played once both the playlist and the service are ready; onCreate
     * clears it and setupRecyclerAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;

    /**
     * Dropped when the cache service disconnects.
     */
    private PendingTask pendingTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog should be shown; it is saved across recreation and cleared
     * by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched; a non-null value saved in the instance state makes
     * onCreate treat the restore as an interrupted fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose status page could not be used; written by the stream
     * listener's onError and read by isNewHtml, and volatile so the write is seen wherever the
     * read happens.
     */
    volatile String lastBadHtml;
    /**
     * The texts shown in the track info dialog; they are filled before showDialog and saved in
     * onSaveInstanceState so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
     * when the description is filled in.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Set when the activity is being retained across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Before API 23 the write settings permission is granted at install time, so only newer
     * systems need the runtime check.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Asks for the storage permission if needed; otherwise sets the
    // indicated sound for the indicated track's file.
    private void requestStoragePermission(int item, int index)
    {
        // The type and position are stored before any dialog appears, because the answer arrives
        // later in a separate callback that only has a request code.
        pendingPermissionType = item;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the user first sees an
            // explanation; OK sends the request with the stored type as request code and Cancel or
            // back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                // showConfirmDialog gives the same listener to both buttons, so
                                // the positive (OK) button is told apart from the negative one by
                                // the which value.
                                case DialogInterface.BUTTON1:
                                    ActivityCompat.requestPermissions(Audio193188.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON2:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );
            } else {
                // The request code is the sound type 1, 2 or 3, which onRequestPermissionsResult
                // maps back to the sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        item);
            }
        } else {
            // With the permission already granted the sound is set at once and the pending state
            // is cleared, because no callback will follow.
            switch (item) {
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    // Explains why the Write Settings permission is needed and, if the user
    // agrees, opens the system screen where it can be granted.
    private void requestWriteSettingsPermission(int item, int index)
    {
        pendingPermissionType = item;
        pendingPermissionIndex = index;

        // On OK the system write settings screen opens for this package; its result reaches
        // onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION, which then continues with the
        // storage permission step using the stored type and position.
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON1:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI has to name this application so the settings screen
                            // opens on its own entry.
                            intent.setData(Uri.parse(
                                    "package:com.solsarix.bible.luther"));
                            startActivityForResult(intent,
                                    REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON2:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks in turn for writable external storage, a playlist, a valid position, an item that is
     * not a live stream and, for ringtones, a phone; each failing check shows its own toast and
     * the work stops there.
     */
    private void setTrackAsSound(int index, int type)
    {
        if (isExternalStorageWritable()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no file to copy, so it cannot become a sound of any type.
                    if (item.type.isLiveStream()) {
                        String file_error = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, file_error, Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        String file_error = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, file_error, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the sound type go to
                        // SetRingtoneService, which reports back through the RINGTONE_SET and
                        // ERROR broadcasts that SetRingtoneReceiver is registered for.
                        Intent set_ringtone_intent = new Intent(this, SetRingtoneService.class);
                        set_ringtone_intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                        set_ringtone_intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        set_ringtone_intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(set_ringtone_intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String file_error = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, file_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null and empty messages are ignored; otherwise the one shared toast is created on first use
     * and its text replaced on later calls.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Receives the audio service once bound and reconciles the playlists and the auto-play
     * request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service comes from the binder's serviceRef, and the null check below covers the
            // case where that reference yields nothing.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, times and buttons reflect the
            // service's state before the playlist is examined.
            updatePlaybackControls();

            // Reconnecting to a paused track of this playlist restarts the blinking time display.
            if (audioService != null && isCurrentPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Keep the service's playlist in sync with the one shown here.
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // If the service has no tracks it takes this playlist; if it holds the same
                // playlist its instance replaces ours so both share one current index and state; a
                // different playlist is left running untouched.
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(service_playlist)) {
                    playlist = service_playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }

                // An autoPlayTrack position taken from the launching intent only starts playback
                // when the service is stopped, or paused on another playlist, so a track already
                // playing here is not restarted; the request is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes, which getShuffleMode and getRepeatMode
            // read before the playlist or service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; it is bound alongside the audio service in onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then this activity's own cache file name is
            // handed to mergeAndDelete.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193188_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The pending task is dropped along with the connection.
            pendingTask = null;
        }
    };

    /**
     * Phase of the pause blink: the next tick shows the time text when true and hides it when
     * false.
     */
    private boolean blinkVisible = false;

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blink and leaves the time text visible; it does nothing until the time text view
     * has been looked up.
     */
    private void resetBlink()
    {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used to post track info work onto the main thread's message queue.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service's position into the seek bar and time text, then schedules itself again
     * one second later only while the service is playing, so it stops by itself on pause or stop
     * and is restarted by updatePlaybackControls.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null) {
                int trackPos = audioService.getCurrentPosition();
                // A position of -1 means the service has none, and the time shows 0:00.
                if (trackPos != -1) {
                    seekBar.setProgress(trackPos);
                    setCurrentTimeText(TimeFormatter.format(trackPos));
                } else {
                    seekBar.setProgress(trackPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService != null && audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * A white colour means no explicit colour was configured, so the active colour comes from the
     * text colour of the toolbar theme; the inactive colour is then derived from the active one
     * through the same theme.
     */
    private void applyThemeColors(int primary_color)
    {
        if (primary_color != Color.WHITE) {
            activeColor = primary_color;
        } else {
            // The parameter is reused to hold the toolbar theme resource id; 0 means the attribute
            // is not set and the previous activeColor stays.
            primary_color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (primary_color != 0) {
                Context themed_context = ThemeUtils.getThemedContext(this, primary_color);
                activeColor = ThemeUtils.getTextColor(themed_context);
            }
        }

        // Without a toolbar theme the inactive colour equals the active one, so mode indicators
        // then look the same on and off.
        inactiveColor = activeColor;
        primary_color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (primary_color != 0) {
            Context themed_context = ThemeUtils.getThemedContext(this, primary_color);
            inactiveColor = ThemeUtils.getSecondaryColor(themed_context, activeColor);
        }

        // Play, pause, previous, next and both time texts use the active colour, while the shuffle
        // and repeat indicators start inactive until updateShuffleIndicator and
        // updateRepeatIndicator recolour them.
        ImageView play_view = (ImageView)this.findViewById(R.id.play);
        if (play_view != null) {
            play_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause_view = (ImageView)this.findViewById(R.id.pause);
        if (pause_view != null) {
            pause_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title_view = (TextView)findViewById(R.id.track_title);
        if (title_view != null) {
            title_view.setTextColor(activeColor);
        }

        TextView current_view = (TextView)findViewById(R.id.time_current);
        if (current_view != null) {
            current_view.setTextColor(activeColor);
        }

        ImageView prev_view = (ImageView)this.findViewById(R.id.prev);
        if (prev_view != null) {
            prev_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next_view = (ImageView)this.findViewById(R.id.next);
        if (next_view != null) {
            next_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle_indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            shuffle_indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat_indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            repeat_indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total_view = (TextView)findViewById(R.id.time_total);
        if (total_view != null) {
            total_view.setTextColor(activeColor);
        }
    }

    /**
     * Position to start playing once the list and service are ready, -1 for none; it comes from
     * the saved state or from the launching intent's "AutoPlayTrack" extra.
     */
    private int autoPlayTrack = -1;

    /**
     * Expands the refresh action view to show progress; if the options menu has not been created
     * yet, the request is remembered and onCreateOptionsMenu calls this again.
     */
    private void startProgressAnimation()
    {
        boolean start_animation_pending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            start_animation_pending = true;
        }
        startProgressWhenReady = start_animation_pending;
    }

    /**
     * Collapses the refresh action view and clears any remembered request, so a later menu
     * creation does not restart it.
     */
    private void stopProgressAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * When the service is missing or holds another playlist, the controls are reset to a disabled
     * bar, 0:00 times and the no_track title; otherwise the bar is sized to the track's duration,
     * positioned, given a seek listener and the play and pause buttons follow the service.
     */
    private void updatePlaybackControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // The list is redrawn so that rows lose any playing state they showed for this
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Duration and position are only asked for once the service reports the track as
                // prepared; before that the bar just sits at 0.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when the view was forgotten or no real title is
                    // shown, so an error or stream text set by a broadcast survives this refresh.
                    if (trackTitleText == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int trackPos = audioService.getCurrentPosition();
                    String text_percent;
                    if (trackPos != -1) {
                        seekBar.setProgress(trackPos);
                        text_percent = TimeFormatter.format(trackPos);
                    } else {
                        seekBar.setProgress(0);
                        text_percent = "0:00";
                    }
                    setCurrentTimeText(text_percent);

                    // A duration of -1 means the service does not know it, which is shown as 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        text_percent = TimeFormatter.format(duration);
                    } else {
                        text_percent = "0:00";
                    }
                    setTotalTimeText(text_percent);
                    // Restarts the once-a-second progress updates while playing.
                    if (audioService != null && audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every refresh; fromUser filters out the
                // setProgress calls made by progressUpdater and the receiver, so only drags by the
                // user seek, and only when this playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while the service is playing this screen's
     * playlist, play otherwise, even if the service is playing a different playlist.
     */
    private void updatePlayPauseButtons(boolean play)
    {
        play = play && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener buttonClickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the static
     * setCurrentPlaylist call, which therefore has to happen before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193188.PlaylistManager.action.SAVE", null,
                this, Audio193188_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193188_playlist.json");
        Audio193188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shuffle on keeps the current drawable and lights it in the active colour; sequential and any
     * other mode restore the shuffle drawable in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle_indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle_indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffle_indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle_indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The mode goes on this screen's playlist and on the service's playlist, is drawn on the
     * indicator and stored in the player preferences with a synchronous commit, and a toast is
     * shown only when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String indicator_text)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on shuffles this screen's playlist straight away.
                playlist.shuffle();
            }
        }
        Playlist active_playlist = null;
        if (audioService != null) {
            active_playlist = audioService.getPlaylist();
        }
        if (active_playlist != null) {
            active_playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                if (playlist != null) {
                    // A service playlist holding the same tracks as ours was
                    // already shuffled above.
                    shuffled = active_playlist.hasSameOrder(playlist);
                }
                if (!shuffled) {
                    active_playlist.shuffle();
                }
            }
        }

        // The indicator is updated even when there is no playlist and no service.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (indicator_text != null && indicator_text.length() > 0) {
            showToast(indicator_text);
        }
    }

    /**
     * Repeat one shows the repeat-one drawable in the active colour, repeat all the plain drawable
     * in the active colour, and off or any other mode the plain drawable in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat_indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            switch (mode) {
            case OFF:
                repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat_indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat_indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat_indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeat_indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat_indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service is told first so the track that follows the current one uses the new mode; the
     * local playlist, indicator and stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String indicator_text)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (indicator_text != null && indicator_text.length() > 0) {
            showToast(indicator_text);
        }
    }

    /**
     * The stored preference wins whenever preferences are available, because loadShuffleMode falls
     * back to SEQUENTIAL itself; the playlist, the service and a final SEQUENTIAL are only used
     * when it returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored value, then the playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this screen's;
     * broadcasts, controls and the seek listener act only in that case.
     */
    private boolean isCurrentPlaylistActive()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Resolves a cache file name to a path through the cache service and tests that the file
     * exists; without the cache service or with an empty name the answer is false.
     */
    private boolean isCachedFile(String path)
    {
        if (audioCacheService != null && path != null && path.length() > 0) {
            File file = new File(audioCacheService.getItemPath(path));
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One preferences file holds the shuffle and repeat modes, separate from getPreferences, which
     * stores this activity's list position and player state.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored name as an enum, SEQUENTIAL when nothing was stored; valueOf throws
     * IllegalArgumentException if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffle_mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String mode = prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle_mode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffle_mode;
    }

    /**
     * Returns the stored repeat mode, OFF when nothing was stored; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeat_mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String mode = prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            repeat_mode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeat_mode;
    }

    /**
     * Turns playback broadcasts from the audio service into control updates; everything is ignored
     * while this screen's playlist is not the one in the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String state_string = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum's name and is turned back into a PlaybackState
                // with valueOf.
                switch (AudioService.PlaybackState.valueOf(state_string)) {
                // While a track is preparing the pause button is shown already, the blink is
                // stopped and the bar and time restart at zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // A stop clears the title unless it already shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetBlink();
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // Playing does a full refresh, which also restarts the once-a-second progress
                // updates.
                case Playing:
                    updatePlaybackControls();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;

                // Paused shows the play button and starts the blinking time.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                default:
                    break;
                }

                // After any state change the list is redrawn so the rows show the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek or position report moves the bar and the current time to the given
                // position, 0 if the extra is missing.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String now_playing =
                        intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track; while the service is stopped and a real
                // title is shown, the title is blanked instead of showing the new text.
                if (now_playing == null || now_playing.length() == 0) {
                    now_playing = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    now_playing = "";
                }
                setTrackTitle(now_playing);

            } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String error_msg =
                        intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (error_msg != null) {
                    setTrackTitle(error_msg);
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
            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's answers: a loaded or expanded playlist becomes this screen's
     * playlist, a missing one triggers an expansion, and the spinner is stopped when an expansion
     * ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the playlist being replaced, so that only then is the service
                // switched to the new one.
                boolean playlist_switching =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the new playlist is installed, so the stored
                // preferences carry over onto it.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                // The manager passes the result through its static current playlist, not through
                // the intent.
                Playlist new_playlist = Audio193188_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    // applyPlaylist hands the new list to the service while keeping the service's
                    // current track selected, then the list and indicators are rebuilt.
                    applyPlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is saved again.
                    savePlaylist();

                    if (playlist_switching) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are refreshed after the swap, and a paused track of this playlist
                    // brings back the blinking time.
                    updatePlaybackControls();
                    if (audioService != null && isCurrentPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that no save is started here; expandPlaylist
                // asks the manager with SAVE_AFTER_EXPANDING set.
                boolean playlist_switching =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist new_playlist = Audio193188_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    applyPlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlist_switching) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // The spinner stops even when no playlist came back.
                stopProgressAnimation();
            } else if ("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name is turned back into a PlaylistStatus; only an expansion
                    // error needs handling here, to stop the spinner.
                    PlaylistStatus playlist_status = PlaylistStatus.valueOf(status);
                    switch (playlist_status) {
                    case ERROR_EXPANDING:
                        stopProgressAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the
    // cached files and the playback state of the service.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {

        /**
         * The task reaches all playlist and service state through this field, which doInBackground
         * uses without a null check, so it must be assigned before execute.
         */
        Audio193188 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed; every loop checks
         * isCancelled so onStop can end it early.
         */
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When keeping cached files is switched off, every downloaded entry is treated as
                // missing and cleared.
                boolean keep_cached = CachePreferences.isCacheEnabled();
                boolean auto_download = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean is_active_playlist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() is compared
                    // against each row instead of the service's current item.
                    AudioItem active_item =
                            is_active_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean is_active_item = item.isSameAs(active_item);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cache_item = activity.audioCacheService.getItem(uri);
                                // A downloaded entry whose file is gone loses its downloaded flag.
                                if (cache_item.downloaded) {
                                    boolean file_exists = !keep_cached ? false : activity.isCachedFile(cache_item.fileName);
                                    if (!file_exists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An item in the DOWNLOADED state without the downloaded flag is
                                    // reconciled. It is set downloaded if its file is there, and
                                    // reset to NONE if not.
                                    if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean file_exists = !keep_cached ? false : activity.isCachedFile(cache_item.fileName);
                                        if (file_exists) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cache_item.state;
                                // With auto download on, queued downloadable items that are not
                                // live streams are started; in every other case a row left in
                                // PLAYING or STREAMING that is not the service's current track of
                                // this playlist is set back to STOPPED.
                                if (!auto_download || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!is_active_playlist || !is_active_item) {
                                            activity.audioCacheService.setItemState(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                            }

                            // The current track takes STREAMING or PLAYING from the service while
                            // it plays, or PAUSED while paused; a stopped service leaves its state
                            // as it is.
                            if (is_active_playlist && is_active_item) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are reconciled with the
                    // files on disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cache_item = activity.audioCacheService.getItem(uri);
                                if (cache_item.downloaded) {
                                    boolean file_exists = !keep_cached ? false : activity.isCachedFile(cache_item.fileName);
                                    if (!file_exists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean file_exists = !keep_cached ? false : activity.isCachedFile(cache_item.fileName);
                                        if (file_exists) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        /**
         * The list is redrawn only for a task that finished without cancellation and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    /**
     * Publishes an empty playlist that carries the name, modes and id through setCurrentPlaylist,
     * then asks the manager to fill it from the four track resource arrays, save it to the
     * playlist file and report back; the refresh spinner runs until PLAYLIST_EXPANDED or ERROR
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193188.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio193188_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193188/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is the activity's class name, the same id onCreate gives the playlist it builds
        // without the manager.
        builder.id = getClass().getName();
        Audio193188_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio193188_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio193188_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio193188_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio193188_track_types);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193188_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startProgressAnimation();
    }

    /**
     * Clears the fetch fields at once, then on the main thread removes the progress dialog, fills
     * the dialog texts and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String line_separator = System.getProperty("line.separator");
                    String shoutcast_text = "";
                    // The empty metadata object is recognised by identity; anything else adds the
                    // stream's song title and listener statistics.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        // For example title "Song" with stream title "Now" gives "Song", two line
                        // separators, then "Now"; without a stream title the item title is used
                        // alone.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + line_separator + line_separator + metadata.getSongTitle() : item.title;
                        // A non-zero metadata status is shown as online, zero as offline.
                        String online_status_text =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline));
                        String listeners_text =
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners);
                        String peak_listeners_text =
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners);
                        String max_listeners_text =
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners);
                        String bitrate_text =
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                        shoutcast_text =
                                online_status_text + line_separator +
                                        listeners_text + line_separator +
                                        peak_listeners_text + line_separator +
                                        max_listeners_text + line_separator +
                                        bitrate_text;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast_text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The detail records whether the stream's URL was still worth asking about.
                    Analytics.logDetail("Audio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Hands a new playlist to the service; when the service already holds a playlist, the new one
     * must be the same playlist, gets the service's current track selected and copies the
     * service's player state, otherwise the service is left alone.
     */
    private void applyPlaylist(Playlist new_playlist)
    {
        if (audioService != null && new_playlist != null) {
            Playlist old_playlist = audioService.getPlaylist();
            if (old_playlist != null) {
                Playlist.prepare();
                // Callers have already stored the new list in the playlist field, so this compares
                // the service's list with the new one; an identical list skips straight to copying
                // the player state.
                if (!old_playlist.isIdentical(playlist)) {
                    if (!old_playlist.isSamePlaylist(new_playlist)) {
                        return;
                    }
                    // Keep the track that the service is on selected in the
                    // new playlist.
                    int index = old_playlist.getCurrentIndex();
                    // The old index is trusted only while it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by URI. For example, with an old index of -1 and the current item found
                    // at position 5 of the new list, position 5 is selected.
                    if (index == -1 ||
                            !AudioItem.areSame(old_playlist.getItem(index),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            index = new_playlist.indexOf(current_item);
                            if (index == -1) {
                                index = new_playlist.indexOfUri(current_item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A position that was not found leaves the new list's own current index
                    // unchanged.
                    if (new_playlist.isValidIndex(index)) {
                        new_playlist.setCurrentIndex(index);
                    }
                }
                new_playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(new_playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position and then settles any auto-play request once the service is bound.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio193188));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit autoPlayTrack is played only when the service is stopped, or paused on
            // another playlist, and is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean same_playlist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same_playlist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play nothing more is done, and the flag is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean same_playlist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same_playlist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the first visible position saved by saveListPosition, 0 when none was saved.
     */
    private void restoreListPosition()
    {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's player state and current index; nothing is stored before the layout manager
     * exists.
     */
    private void saveListPosition()
    {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other position plays that track and records a play
     * event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio193188_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193188");
    }

    /**
     * Each entry's group encodes the action and its item id encodes the playlist position, which
     * onContextItemSelected reads back; group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audio_item = playlist.getItem(position);
            if (audio_item != null) {
                menu.setHeaderTitle(audio_item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony, matching the check in
            // setTrackAsSound.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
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

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio193188_activity_title);
    }

    /**
     * The static adGate is asked with the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base class has loaded its ads, a banner goes into this layout's ad container.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * For example, title "T", artist "A" and year "Y" give "T (A, Y)". A shareable URL is appended
     * after a space. With no title the URL alone is used, and a non-empty result is wrapped in the
     * listening_to text.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text_string = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_album = album != null && album.length() > 0;
                boolean has_year = year != null && year.length() > 0;
                text_string = title;
                // Only present parts go inside the parentheses, joined by ", "; for example title
                // "T" with only album "B" gives "T (B)".
                if (has_artist || has_album || has_year) {
                    text_string += " (";
                    if (has_artist) {
                        text_string += artist;
                        if (has_album) {
                            text_string += ", " + album;
                        }
                        if (has_year) {
                            text_string += ", " + year;
                        }
                    } else if (has_album) {
                        text_string += album;
                        if (has_year) {
                            text_string += ", " + year;
                        }
                    } else if (has_year) {
                        text_string += year;
                    }
                    text_string = text_string + ")";
                }
                // The URL follows the title only for items that have a shareable URL.
                if (item.hasShareableUrl()) {
                    if (text_string.length() > 0) {
                        text_string = text_string + " ";
                    }
                    text_string = text_string + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text_string = item.uri;
                }
            }
        }
        // An empty result stays empty so callers can detect it by its length and use their own
        // fallback.
        return text_string.length() > 0 ? getString(R.string.listening_to, text_string) : text_string;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing max_age in milliseconds;
     * callers pass 24 * 60 * 60 * 1000 = 86,400,000, one day, or 0. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long max_age)
    {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193188.PlaylistManager.action.LOAD", null,
                this, Audio193188_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
                "Audio193188_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(intent);
    }

    /**
     * Selects the position in this screen's playlist, makes that playlist the service's and sends
     * the play action with the position; if the adapter has no item there or the service is not
     * bound, only the selection changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter, which holds the playlist given to it by
        // setupRecyclerAdapter or onServiceConnected.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent play_intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            play_intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
            startService(play_intent);

            // Forgetting the title view lets the next updatePlaybackControls replace the title
            // with the service's now playing text.
            trackTitleText = null;
            // The play intent doubles as the bind intent; when already bound the controls are
            // refreshed at once instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(play_intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * The text is recorded in statusText even when the title view cannot be found.
     */
    private void setTrackTitle(String track_title)
    {
        statusText = track_title;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(track_title);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and callers only pass those three.
     */
    private String getSoundTypeName(int type)
    {
        int resource;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resource = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resource = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resource = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resource);
    }

    /**
     * The view is looked up on first use and then cached.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Keys of the shuffle and repeat modes in the player preferences file.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Request code for the write settings screen, distinct from the permission request codes 1 to
     * 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * The item id is the playlist position set in onCreateItemContextMenu and the group selects
     * the action; an id of -1 belongs to some other menu and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int index = item.getItemId();
        int group = item.getGroupId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (group) {
        // Setting a sound needs write settings access first and the storage permission second;
        // each step continues into the next once granted.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;

        // Shares the item's now playing text as plain text, falling back to the label text when it
        // is empty; no share starts when the item or playlist is missing.
        case 4:
            if (shareEnabled) {
                AudioItem audio_item = null;
                Intent share_intent = null;
                if (playlist != null) {
                    audio_item = playlist.getItem(index);
                    if (audio_item != null) {
                        String now_playing_text = getNowPlayingText(audio_item);
                        if (now_playing_text.length() == 0) {
                            String track_title =
                                    TrackLabels.getLabel(this, trackIndex);
                            now_playing_text = getString(R.string.listening_to, track_title);
                        }
                        share_intent = new Intent(Intent.ACTION_SEND);
                        share_intent.setType("text/plain");
                        share_intent.putExtra(Intent.EXTRA_TEXT, now_playing_text);
                    } else {
                        String error = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String error = getString(R.string.error_no_playlist);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
                if (share_intent != null) {
                    startActivity(share_intent);
                }
            }
            break;

        // The item is stored before showDialog, because onPrepareDialog reads it to start the
        // metadata fetch.
        case 6: // Track info
            if (playlist != null) {
                AudioItem audio_item = playlist.getItem(index);
                if (audio_item != null) {
                    this.trackInfoItem = audio_item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        // Starts a cached download that plays the track once finished: the play intent carries the
        // position, playlist id, manager prefix, title and a PendingIntent that reloads the
        // playlist file, and is itself wrapped in a PendingIntent for the cache service to fire.
        case 11:
            if (playlist != null) {
                AudioItem audio_item = playlist.getItem(index);
                if (audio_item != null && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
                    PendingIntent then_play = null;
                    // Two request codes are taken from RequestCodes.next, so the reload and play
                    // PendingIntents do not match each other and are not merged.
                    int request_code = RequestCodes.next();
                    Playlist playlist_instance = this.playlist;
                    String title = audio_item.title;
                    Intent play_intent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                    play_intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
                    play_intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    if (playlist_instance != null) {
                        play_intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", playlist_instance.id);
                    }
                    play_intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193188_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        play_intent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                    }
                    Intent load_intent = Audio193188_PlaylistManager.createLoadIntent(this, "Audio193188_playlist.json");
                    play_intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), load_intent,0));
                    then_play = PendingIntent.getService(this, request_code, play_intent, 0);
                    if (then_play != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY set and the play
                        // PendingIntent attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(audio_item.uri, false, true, then_play);
                        } else {
                            Intent service_intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service_intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audio_item.uri);
                            service_intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                            service_intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", then_play);
                            startService(service_intent);
                        }
                        getEventName();
                        getString(R.string.Audio193188_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio193188");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Downloads without playing afterwards, through the bound service or a DOWNLOAD intent
        // with AUTOPLAY false.
        case 12:
            if (playlist != null) {
                AudioItem audio_item = playlist.getItem(index);
                if (audio_item != null && audio_item.isDownloadable() &&
                        !audio_item.type.isLiveStream())
                {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audio_item.uri);
                    } else {
                        Intent service_intent = new Intent(
                                "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        service_intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI",
                                audio_item.uri);
                        service_intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                        startService(service_intent);
                    }
                }
            }
            break;

        // A download can only be cancelled through the bound cache service; unbound, the request
        // is dropped.
        case 13:
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem audio_item = playlist.getItem(index);
                    if (audio_item != null) {
                        audioCacheService.cancelDownload(audio_item.uri);
                    }
                }
            }
            break;

        case 14:
        case 15:
            playTrack(index);
            getEventName();
            getString(R.string.Audio193188_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193188");
            break;

        // Pause is sent only when this playlist is the service's and the chosen row is its current
        // track.
        case 16:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                if (playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pause_intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pause_intent);
                }
            }
            break;

        // Stop follows the same rule as pause: only for the current track of the playlist the
        // service is playing.
        case 17:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                if (playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stop_intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop_intent);
                }
            }
            break;

        // Resets a track's saved progress: the current playing track is also sought to 0, any
        // other track only has its stored progress zeroed, which needs the bound cache service.
        case 18:
            if (audioService != null && playlist != null) {
                boolean update_list = false;
                boolean service_playlist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (service_playlist && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                    }
                    update_list = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        update_list = true;
                    }
                }
                if (update_list) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached file, directly through the bound service or otherwise through a
        // DELETE intent.
        case 19:
            if (playlist != null) {
                AudioItem audio_item = playlist.getItem(index);
                if (audio_item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audio_item.uri);
                    } else {
                        Intent service_intent = new Intent(
                                "com.solsarix.bible.luther.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        service_intent.putExtra(
                                "com.solsarix.bible.luther.extra.FROM_URI",
                                audio_item.uri);
                        startService(service_intent);
                    }
                }
            }
            break;

        default:
            handled = super.onContextItemSelected(item);
            break;
        }

        return handled;
    }

    /**
     * The share action is pinned to the toolbar or removed; the refresh item is kept only when
     * needRefreshAction is set, and a spinner asked for before the menu existed is started now
     * that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgressAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Menu actions: a current track notice, share, stop, refresh and the shuffle and repeat
     * choices; whatever is not handled here falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
        case R.id.goto_current_track:
            String error_msg = getString(R.string.no_current_track);
            Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share:
            String now_playing_text = "";
            // A prepared service supplies the text, prefixed with listening_to unless it is the
            // no_track text, and a shareable URL of its current item is appended after a space.
            if (audioService != null && audioService.isPrepared()) {
                String track_title = audioService.getNowPlayingText();
                if (track_title != null && track_title.length() > 0 &&
                        !track_title.equals(getString(R.string.no_track)))
                {
                    now_playing_text = getString(R.string.listening_to, track_title);
                }

                AudioItem now_playing_item = audioService.getCurrentItem();
                if (now_playing_item != null && now_playing_item.hasShareableUrl()) {
                    if (now_playing_text.length() > 0) {
                        now_playing_text = now_playing_text + " ";
                    }
                    now_playing_text += now_playing_item.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                now_playing_text = getNowPlayingText(playlist.getCurrentItem());
            }
            if (now_playing_text.length() == 0) {
                String track_title = TrackLabels.getLabel(this, trackIndex);
                now_playing_text = getString(R.string.listening_to, track_title);
            }
            Intent share_intent = new Intent(Intent.ACTION_SEND);
            share_intent.setType("text/plain");
            share_intent.putExtra(Intent.EXTRA_TEXT, now_playing_text);
            startActivity(share_intent);

            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stop_intent =
                        new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                startService(stop_intent);
            }
            handled = true;
            break;

        // The scroll position is saved before the playlist is rebuilt so restoreListPosition can
        // return to it.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio193188_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio193188");
            Analytics.logDetail("Audio", "Refresh", null);
            handled = true;
            break;

        // The shuffle choices set the mode without a toast; handled stays false, so the base class
        // also receives the item.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Repeat choices are applied only while a playlist exists.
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

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Coming back to an expandable playlist refreshes ads and then, by manager status, either
     * expands it again or reloads the saved file if it is at most a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio193188_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Marks that the instance is being kept across a configuration change before the base class
     * answers.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ids for the managed dialogs created by onCreateDialog and filled by onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it; closing it
     * with OK or cancel clears showingTrackInfo. The progress dialog's cancel stops a running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            String message =
                    getString(R.string.getting_track_info);
            pd.setMessage(message);
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Cancelling while a fetch runs stops the task, forgets the item and removes
                    // the progress dialog for good.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Called each time a managed dialog is shown; the progress dialog starts a metadata fetch
     * suited to the item and the info dialog fills its sections from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get their details from a StreamInfoTask; a stream whose status page
                // already failed skips the fetch and shows its info straight away with empty
                // metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        MediaCallbacks.Listener listener = new MediaCallbacks.Listener() {
                            @Override
                            public void onMetadata(TrackMetadata2 metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String streamUrl, int code)
                            {
                                // A stream without a usable status page is not asked again.
                                if (code == StreamInfoTask.ERROR_BAD_PAGE ||
                                        code == StreamInfoTask.ERROR_NO_PAGE)
                                {
                                    lastBadHtml = streamUrl;
                                }
                            }
                        };
                        // Kept in trackInfoTask so the progress dialog's cancel handler can stop
                        // it.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata)
                        {
                            // Runs on the UI thread. The file's tags fill artist, album and year;
                            // without tags they stay empty.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    // Items packaged with the app are read from the assets through a file
                    // descriptor; everything else is read by URI with a FileInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String assets_subdir = (playlist != null ? playlist.folder : null);
                            // An asset lives in the playlist's folder when one is set; for example
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (assets_subdir != null && !"".equals(assets_subdir)) {
                                filename = assets_subdir + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item there is nothing to fetch. The progress dialog is removed on the
                // next loop turn, and the user is told so.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio193188.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;

            // Each optional section is shown only with non-empty text, and its heading, rule and
            // text are hidden together otherwise; the title falls back to track_has_no_title.
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title_textview =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title_textview != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        title_textview.setText(title);
                    }
                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_headline = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist_textview = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.VISIBLE);
                        }
                        if (artist_headline != null) {
                            artist_headline.setVisibility(View.VISIBLE);
                        }
                        if (artist_textview != null) {
                            artist_textview.setText(trackInfoArtist);
                            artist_textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.GONE);
                        }
                        if (artist_headline != null) {
                            artist_headline.setVisibility(View.GONE);
                        }
                        if (artist_textview != null) {
                            artist_textview.setVisibility(View.GONE);
                        }
                    }
                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_headline = trackInfoView.findViewById(R.id.album_line);
                    TextView album_textview = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.VISIBLE);
                        }
                        if (album_headline != null) {
                            album_headline.setVisibility(View.VISIBLE);
                        }
                        if (album_textview != null) {
                            album_textview.setText(trackInfoAlbum);
                            album_textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.GONE);
                        }
                        if (album_headline != null) {
                            album_headline.setVisibility(View.GONE);
                        }
                        if (album_textview != null) {
                            album_textview.setVisibility(View.GONE);
                        }
                    }
                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_headline = trackInfoView.findViewById(R.id.year_line);
                    TextView year_textview = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.VISIBLE);
                        }
                        if (year_headline != null) {
                            year_headline.setVisibility(View.VISIBLE);
                        }
                        if (year_textview != null) {
                            year_textview.setText(trackInfoYear);
                            year_textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.GONE);
                        }
                        if (year_headline != null) {
                            year_headline.setVisibility(View.GONE);
                        }
                        if (year_textview != null) {
                            year_textview.setVisibility(View.GONE);
                        }
                    }
                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast_textview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_textview != null) {
                            shoutcast_textview.setText(trackInfoShoutcast);
                            shoutcast_textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.GONE);
                        }
                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.GONE);
                        }
                        if (shoutcast_textview != null) {
                            shoutcast_textview.setVisibility(View.GONE);
                        }
                    }
                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    TextView description_textview = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.VISIBLE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.VISIBLE);
                        }
                        if (description_textview != null) {
                            description_textview.setText(trackInfoDescription);
                            description_textview.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it happens after the description has
                                // been laid out; before that the scroll view has no height to
                                // scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.GONE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.GONE);
                        }
                        if (description_textview != null) {
                            description_textview.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * True for any URL except null and the last stream URL whose status page failed; for example
     * after a failure on URL X, asking about X again gives false.
     */
    private boolean isNewHtml(String url)
    {
        String last_html = lastBadHtml;
        return url != null && !url.equals(last_html);
    }

    /**
     * Before the menu opens, the shuffle and repeat submenus check the entry that matches the
     * current mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menu_item = menu.findItem(R.id.shuffle_mode);
        if (menu_item != null) {
            SubMenu submenu = menu_item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                int item_id = shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menu_subitem = submenu.findItem(item_id);
                if (menu_subitem != null) {
                    menu_subitem.setChecked(true);
                }
            }
        }
        menu_item = menu.findItem(R.id.repeat_mode);
        if (menu_item != null) {
            SubMenu submenu = menu_item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                int item_id = R.id.repeat_mode_off;
                switch (repeat_mode) {
                case OFF:
                default:
                    item_id = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    item_id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    item_id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem menu_subitem = submenu.findItem(item_id);
                if (menu_subitem != null) {
                    menu_subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types stored as pendingPermissionType; an empty grant
     * array counts as not granted, and the pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionIndex,
                            RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * The returned result code is not consulted; the permission is checked again directly, and
     * when granted the stored sound request continues with the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Only MEDIA_MOUNTED counts as writable; read-only and every other state give false.
     */
    private static boolean isExternalStorageWritable()
    {
        boolean external_storage_available = false;
        boolean external_storage_writeable = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            external_storage_writeable = external_storage_available = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            external_storage_available = true;
            external_storage_writeable = false;
        } else {
            external_storage_writeable = external_storage_available = false;
        }

        return external_storage_available && external_storage_writeable;
    }

    /**
     * A missing telephony manager counts as having a phone, and only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Play, pause and stop act only with a bound service; previous and next go to the service when
     * it plays this playlist and otherwise only move this screen's selection; the indicators cycle
     * the modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent play_intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Play starts at the playlist's current position, 0 when there is no playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    play_intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
                    play_intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    startService(play_intent);
                    getEventName();
                    getString(R.string.Audio193188_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio193188");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause_intent =
                            new Intent(audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(pause_intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop_intent =
                            new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(stop_intent);
                }

            } else if (id == R.id.prev) {
                // When this playlist is not the one playing, previous only moves the local
                // selection and redraws the list without starting playback.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent next_intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(next_intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle, announcing the new state in a
                // toast.
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
                // time.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                switch (repeat_mode) {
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
                }
            }
        }
    }

    /**
     * Binds the audio and cache services once per start, registers the three receivers that onStop
     * unregisters and refreshes the controls before any service has connected.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both binds happen under the same flags, so onStop can unbind both whenever bindRequested
        // is set.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop sets
        // the fields back to null, so no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Without a service yet this shows the inactive, zeroed controls; onServiceConnected
        // refreshes them again later.
        updatePlaybackControls();
    }

    /**
     * The scroll position and player state are saved whenever the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * A running info fetch is cancelled and the blink timer stopped so neither touches views after
     * destruction.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * The dialog scroll offset is only captured while the info dialog is showing; the other fields
     * are saved every time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, releases both services and the receivers and forgets views that are looked up
     * again later.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio193188_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        boolean bindsMade = bindRequested;
        // bindRequested is true once bindService has been called even without a connection, and
        // that case must be unbound as well.
        if (serviceBound || bindsMade) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || bindsMade) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are forgotten so the next start looks them up again.
        trackTitleText = null;
        seekBar = null;

        stopProgressAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets up the controls and list, restores the dialog and menu state, then gets the playlist:
     * built directly from resources when nothing needs expanding, or requested from the playlist
     * manager, whose answer arrives after onStart has registered the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        boolean get_new_track_info = false;
        // The broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193188_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout, which applyColors
            // uses to find the controls bar.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev_button = (ImageButton)findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }

        ImageButton next_button = (ImageButton)findViewById(R.id.next);
        if (next_button != null) {
            next_button.setOnClickListener(this);
        }

        ImageButton shuffle_button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            shuffle_button.setOnClickListener(this);
        }

        ImageButton repeat_button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            repeat_button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                get_new_track_info = true;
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
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A saved autoPlayTrack wins over the launching intent's extra, so recreation does not
            // reuse the original request.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made here and the
        // answer arrives through the receiver.
        if (!Audio193188_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio193188_track_types,
                    R.array.Audio193188_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to a day old, 86,400,000
                // milliseconds; restoring a track info dialog or fetch passes 0 instead.
                boolean force_load = !showingTrackInfo && !get_new_track_info;
                long max_age;
                if (force_load) {
                    max_age = 24 * 60 * 60 * 1000;
                } else {
                    max_age = 0;
                }
                loadPlaylist(max_age);

            } else {
                // A playlist that needs no expansion is built here from the four resource arrays
                // with the stored modes and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193188/playlist_3";
                builder = builder.addTracks(this,
                        R.array.Audio193188_track_files,
                        R.array.Audio193188_track_titles,
                        R.array.Audio193188_track_descriptions,
                        R.array.Audio193188_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                setupRecyclerAdapter();
            }
        } else {
            // A recreated activity already restored these flags from its saved state; only a fresh
            // start computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio193188_track_types,
                        R.array.Audio193188_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the spinner until its broadcast arrives.
            if (Audio193188_PlaylistManager.isExpanding(this)) {
                startProgressAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }
}
