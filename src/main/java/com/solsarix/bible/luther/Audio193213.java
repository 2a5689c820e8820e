/*
 * Drives an audio player screen in which a RecyclerView lists the tracks of one Playlist, while
 * playback runs in a bound AudioService and downloads run in a bound AudioCacheService. onCreate
 * either builds the playlist directly from resource arrays or asks Audio193213_PlaylistManager to
 * load or expand it. Those results arrive as local broadcasts, as playback changes do, and the
 * inner receivers swap the playlist in, reconcile it with the service's copy and redraw. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds and unregisters, so
 * most service calls only act inside that window. Shuffle and repeat modes are kept in a shared
 * preferences file and mirrored onto the local playlist, the service and the mode indicators,
 * while menu actions cover playing, downloading, sharing, track info dialogs and ringtone setting
 * behind a permission chain.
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

public class Audio193213 extends AndromoActivity
                       implements View.OnClickListener,
                                  PlaylistAdapter.ItemClickListener,
                                  PlaylistAdapter.ContextMenuCreator
{
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting on that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Static, so one gate is shared by every instance of this screen and survives recreation;
     * shouldShowAds asks it with the "none" key.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Set up in onCreate and required by most list-refresh code, which calls
     * trackList.getAdapter() without a null check on trackList itself.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Local playlist shown by the adapter. PlaylistManagerReceiver replaces it with each loaded or
     * expanded list, and onServiceConnected swaps in the service's own instance when
     * isSamePlaylist accepts it, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingTask;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
     * expandable from its resource arrays.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays; it gates loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is up; its OK and cancel handlers clear it, and
     * onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    // these are used by the Track Info task and Dialog:
    int trackInfoScrollY;
    /**
     * These strings are filled either by showTrackInfo for streams or by the file metadata
     * callback, read by onPrepareDialog, and carried through onSaveInstanceState; an empty or null
     * value hides the matching dialog section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog can
     * start the lookup, and is saved as a parcelable so a recreated screen knows a lookup was
     * pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI of the last live stream whose status page lookup failed with a bad or missing page;
     * isNewBadHtml compares against it to skip repeat lookups. Being volatile, a write from the
     * stream task's callback thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Background metadata task in flight; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * One reused Toast, so quick successive mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set true while the framework retains a non-configuration instance and false again at each
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a new title may overwrite it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when a track yields no
     * listening text.
     */
    int currentIndex = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // These can be set in styles:
    private int backgroundColor;
    /**
     * Starting value is kept only until applyThemeColors replaces it with the theme foreground or
     * the toolbar text color. It tints the transport buttons, time and title texts, and active
     * mode indicators.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; derived from accentColor through ThemeUtils
     * when a toolbar theme exists, otherwise equal to it.
     */
    private int secondaryColor = -536870913;

    /**
     * True between the audio service connecting and onStop or a disconnect; playTrack binds again
     * when it is false.
     */
    private boolean serviceConnected = false;
    /**
     * Set when a bind to the audio service is issued and cleared only in onStop, so onStart does
     * not bind twice while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * True while the cache service is connected; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;

    // Context menu features:
    private boolean ringtoneEnabled = false;
    /**
     * While these flags are false, onCreateItemContextMenu leaves out the entry and
     * onContextItemSelected ignores the matching group id.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Phase of the paused-time blink; flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that constructs the activity, so posted runnables run on the UI
     * thread even when a background callback posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index to start once both the playlist and the service are available, or -1 for none.
     * It comes from the launching intent or saved state, and whichever of onServiceConnected or
     * setupTrackList first sees both ready consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once ready; handled and cleared by the same two places as
     * autoPlayTrack.
     */
    private boolean startPlayPending;
    private MenuItem refreshMenuItem;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) awaiting a permission, or -1. The same
     * number doubles as the permission request code, which lets onRequestPermissionsResult map the
     * answer back.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index paired with pendingPermissionType, or -1; both are cleared together whenever a
     * permission flow ends.
     */
    private int pendingPermissionTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this program's ServiceBinder, which holds the service through
            // serviceRef; the null checks on audioService further down cover a reference that
            // comes back empty.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceConnected = true;

            // Refreshes the seek bar, title and buttons from the service's state before the
            // playlists are reconciled below.
            refreshPlaybackUi( );

            // A service that is paused on this playlist makes the time label blink at once, as the
            // Paused broadcast would.
            if ( ( audioService != null ) && ( isPlayingThisPlaylist() )
                 && ( audioService.getState() == AudioService.PlaybackState.Paused ) )
            {
                startBlink( );
            }
            // Reconciles the two playlists: a non-empty service list accepted by isSamePlaylist
            // replaces the local object so index and order are shared, an empty or missing one
            // receives ours, and a different non-empty list is left alone.
            if ( ( playlist != null ) && ( audioService != null ) )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( ( null != servicePlaylist ) && ( 0 != servicePlaylist.size() ) )
                {
                    if ( playlist.isSamePlaylist( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                        // Resets the service's start position and turns auto-resume off, as the
                        // other handoffs in this class do.
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else
                {
                    // The service has no playlist, so give it ours
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                }
                // The autoplay request only starts a track when the service is stopped, or paused
                // on another playlist (&& binds before ||), so a track already playing or paused
                // here is not restarted. The request is cleared either way so it runs once.
                if ( autoPlayTrack >= 0 )
                {
                    if ( audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) )
                    {
                        playTrack( autoPlayTrack );
                    }
                    autoPlayTrack = -1;
                    startPlayPending = false;
                }
                else if ( startPlayPending )
                {
                    playTrack( 0 );
                    startPlayPending = false;
                }
            }
            // Updates the indicators last, after any playlist swap, so they show the modes
            // GetShuffleMode and GetRepeatMode now report.
            updateModeIndicators( );
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so later
            // calls may still reach the old service object.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first and then passes the activity-specific file to
            // mergeAndDelete. This runs on every bind, that is on each onStart that binds afresh.
            cacheService.selectCacheFile( "audio_cache.dat" );
            cacheService.mergeAndDelete( "Audio193213_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The pending cache task is dropped together with the binding.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick toggles the current-time label so a paused position blinks. The tick does nothing
     * until setCurrentTime has looked the label up, and resetBlink stops the timer and forces the
     * label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if ( null != currentTimeView )
            {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Reads the playback position once a second while the service reports playing and stops
     * rescheduling itself as soon as it does not. A position of -1 means none is known, and the
     * label then shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int time;

            if ( null == audioService ) {
                return;
            }

            if ( null != seekBar )
            {
                time = audioService.getCurrentPosition();
                if ( -1 != time )
                {
                    seekBar.setProgress( time );
                    setCurrentTime( TimeFormatter.format(time) );
                }
                else
                {
                    seekBar.setProgress( time );
                    setCurrentTime( "0:00" );
                }
                // The delayed post goes through the seek bar's own queue, so the loop only
                // continues while this seek bar exists.
                if ( audioService.isPlaying() )
                {
                    // Re-run after a second
                    seekBar.postDelayed( this, 1000 );
                }
            }
        }
    };

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a resource array rather than being coded here.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString( R.string.Audio193213_activity_title );
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static gate, so the answer can carry over between instances.
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView( R.layout.audio_main );
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Places the banner into the content ad layout after the base class has loaded its own
        // ads.
        AdManager.loadBanner(this, (LinearLayout)findViewById( R.id.contentAdLayout ));
    }

    private static String getEventName() {
        // Lower-cases the activity type and appends "_event", e.g. "Audio" gives "audio_event".
        String EVENT_NAME = "Audio".toLowerCase() + "_event";
        return EVENT_NAME;
    }

    private boolean canWriteSettings() {
        // Before API 23 the manifest permission alone lets an app write system settings; from API
        // 23 on, Settings.System.canWrite reports the per-app grant the user gives on the settings
        // screen.
        return ( ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) || Settings.System.canWrite(this) );
    }

    private boolean hasTelephony() {
        // Treated as having telephony unless the manager exists and reports PHONE_TYPE_NONE, so
        // the ringtone entry and ringtone type stay available when the manager is missing.
        TelephonyManager telMgr = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        // telMgr is null on some tablets
        return ( null == telMgr ) || ( telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the fully mounted state counts; read-only or shared storage fails this test.
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    @Override
    protected final void applyColors( final int themeBackground, final int themeForeground ) {
        // -1 means the theme gave no value, in which case the background is left as it is; only
        // the music controls bar gets the background color.
        if ( themeBackground != -1 )
        {
            backgroundColor = themeBackground;
            LinearLayout musicControls = (LinearLayout)findViewById( R.id.music_controls );
            if ( null != musicControls ) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(themeForeground);
    }

    private void applyThemeColors( final int themeForeground ) {
        // Resolves the accent from the explicit foreground, or else from the toolbar theme's text
        // color. With -1 and no toolbar theme the accent keeps its previous value, and the
        // secondary color is then derived from that accent before all tints are applied.
        int toolbarTheme;

        if ( themeForeground == -1 )
        {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( 0 != toolbarTheme )
            {
                accentColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext(this, toolbarTheme) );
            }
        }
        else
        {
            accentColor = themeForeground;
        }
        // The secondary color falls back to the accent itself when no toolbar theme is defined.
        secondaryColor = accentColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( 0 != toolbarTheme )
        {
            secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext(this, toolbarTheme), accentColor );
        }

        ImageView imageView = (ImageView)findViewById( R.id.play );
        if ( null != imageView ) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById( R.id.pause );
        if ( null != imageView ) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById( R.id.track_title );
        if ( null != textView ) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById( R.id.time_current );
        if ( null != textView ) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById( R.id.prev );
        if ( null != imageView ) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById( R.id.next );
        if ( null != imageView ) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode indicators start in the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to the accent when a mode is on.
        imageView = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( null != imageView ) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById( R.id.indicator_repeat );
        if ( null != imageView ) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById( R.id.time_total );
        if ( null != textView ) {
            textView.setTextColor(accentColor);
        }
    }

    private void savePlaylist( )
    {
        // A Playlist is not put in the intent; it is handed over through the manager's static
        // slot, which must be filled before startService so the service finds it. The manager
        // answers with PLAYLIST_SAVED, which the receiver ignores.
        Intent intent = new Intent( "com.solsarix.bible.luther.Audio193213.PlaylistManager.action.SAVE", null, this, Audio193213_PlaylistManager.class );
        intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193213_playlist.json" );
        Audio193213_PlaylistManager.setLoadedPlaylist( playlist );
        startService( intent );  /* launch the service */
    }

    private void loadPlaylist( final long maxAge )
    {
        // The manager answers with PLAYLIST_LOADED, which swaps the list in, or
        // PLAYLIST_NOT_LOADED, which makes the receiver rebuild it through expandPlaylist.
        // onCreate passes a day in milliseconds, or zero while track info is showing or pending.
        Intent intent = new Intent( "com.solsarix.bible.luther.Audio193213.PlaylistManager.action.LOAD", null, this, Audio193213_PlaylistManager.class );
        intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193213_playlist.json" );
        intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );  /* launch the service */
    }

    private void setAsRingtone( final int trackIndex, final int ringtoneType )
    {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // telephony for the ringtone type only. Each failure shows a toast and returns before any
        // service starts. A notification sound on a tablet without telephony passes all checks.
        AudioItem selectedItem;
        String typeText;

        if ( ! isExternalStorageMounted() )
        {
            // getRingtoneTypeName throws for any type other than the three RingtoneManager types;
            // the callers here only pass those three.
            typeText = getRingtoneTypeName( ringtoneType );
            Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG ).show();
            return;
        }

        if ( playlist != null )
        {
            selectedItem = ( playlist.isValidIndex(trackIndex) ? playlist.getItem( trackIndex ) : null );
            if ( null != selectedItem )
            {
                if ( selectedItem.type.isLiveStream() )
                {
                    typeText = getRingtoneTypeName( ringtoneType );
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeText), Toast.LENGTH_LONG).show();
                    return;
                }
                if ( ( ! hasTelephony() ) && ( ringtoneType == RingtoneManager.TYPE_RINGTONE ) )
                {
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    return;
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }
        }
        else
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        // The selected item goes in as an extra together with the playlist's folder, so the
        // service can locate the file; results come back as RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent( this, SetRingtoneService.class );
        intent.putExtra( "com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", selectedItem );
        intent.putExtra( "com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
        intent.putExtra( "com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
        startService( intent );
    }

    private void requestWriteSettings( final int type, final int trackIndex ) {
        // The pending pair is stored before the dialog shows because the answer arrives in
        // onActivityResult, which must know which track and kind to continue with.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // A yes opens the system screen where the user grants settings access
                            // for this package; the request code sends the return to
                            // onActivityResult. Any other button, or cancelling, drops the pending
                            // pair.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // User said yes...
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in the URI is written out and must match this app's
                                // package for the settings screen to show the right app.
                                intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            // User said no...
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User said no...
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        // The pending pair is stored first because a permission request ends in
        // onRequestPermissionsResult, which reads the track from these fields. The kind itself is
        // passed as the request code.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        // Storage permission is checked after the settings grant; without it, a rationale dialog
        // or the system prompt comes first and the ringtone is set only in the callback.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
             != PackageManager.PERMISSION_GRANTED ) {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // Show an explanation, and then request the permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code comes from the field, which holds the same
                                    // kind that was passed into this method.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User said yes...
                                        ActivityCompat.requestPermissions(Audio193213.this,
                                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                          pendingPermissionType);
                                        break;
                                    // User said no...
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User said no...
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingPermissionType);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // With the permission already granted, the kind maps directly: 1 to ringtone, 2 to
                // notification, 3 to alarm; any other value does nothing. The pending pair is
                // cleared because no callback will follow.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Ignore
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The context menu encodes actions as group ids and the track position as the item id;
        // onContextItemSelected decodes both, and group 6 means track info.
        int titleRes = R.string.audio_context_menu_title;

        // An invalid position or no playlist yields an empty menu with no header.
        if ( ( playlist != null ) && ( playlist.isValidIndex(position) ) )
        {
            AudioItem contextItem = playlist.getItem( position );

            if ( contextItem != null )
            {
                // A header with the track title and the track info entry appear only when the row
                // has an item; otherwise the generic title is shown and track info is left out.
                menu.setHeaderTitle(contextItem.title);
                menu.add( 6, position,
                          0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle( titleRes );
            }

            // The ringtone entry additionally needs telephony, while notification and alarm
            // entries depend only on their flags.
            if ( ( ringtoneEnabled ) && hasTelephony() )
            {
                menu.add( 1, position,
                          0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationEnabled )
            {
                menu.add(2, position,
                         0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled )
            {
                menu.add(3, position,
                         0, R.string.audio_context_menu_alarm_sound);
            }
            if ( contextShareEnabled )
            {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // The item id is the track position set by onCreateItemContextMenu; -1 means no such
        // encoding and is left to the base class.
        int itemId = item.getItemId();

        if ( itemId != -1 )
        {
            int groupId = item.getGroupId();

            // Every group other than 6 goes through the switch; group 6 instead stores the item
            // and shows progress dialog 3, whose onPrepareDialog starts the metadata lookup.
            if ( groupId != 6 )
            {
                switch ( groupId )
                {
                    case 1: {
                        // For each ringtone kind the write-settings grant is handled first, then
                        // the storage permission, and only then is the sound set.
                        if ( ringtoneEnabled )
                        {
                            if ( canWriteSettings() )
                            {
                                setRingtoneWithPermission( 1, itemId );
                            }
                            else
                            {
                                requestWriteSettings( 1, itemId );
                            }
                        }
                        break;
                    }
                    case 2: {
                        if ( notificationEnabled )
                        {
                            if ( canWriteSettings() )
                            {
                                setRingtoneWithPermission( 2, itemId );
                            }
                            else
                            {
                                requestWriteSettings( 2, itemId );
                            }
                        }
                        break;
                    }
                    case 3: {
                        if ( alarmEnabled )
                        {
                            if ( canWriteSettings() )
                            {
                                setRingtoneWithPermission( 3, itemId );
                            }
                            else
                            {
                                requestWriteSettings( 3, itemId );
                            }
                        }
                        break;
                    }
                    case 4: {
                        if ( contextShareEnabled )
                        {
                            Intent intent = null;
                            String reminder;
                            AudioItem selectedItem;
                            if (playlist != null) {
                                selectedItem = playlist.getItem(itemId);
                                if (null != selectedItem) {
                                    // An item with neither title nor URI gives an empty text, in
                                    // which case a generic "listening to" line with the track
                                    // label is shared instead.
                                    reminder = buildListeningText(selectedItem);
                                    if (reminder.length() == 0) {
                                        reminder = getString( R.string.listening_to, TrackLabels.getLabel(this, currentIndex) );
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, reminder);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    case 11: {
                        if ( null != playlist )
                        {
                            final AudioItem selectedItem = playlist.getItem( itemId );
                            // Download-then-play is offered only for downloadable items that are
                            // not live streams; anything else is ignored without a message.
                            if ( ( null != selectedItem ) && ( selectedItem.isDownloadable() ) && ( ! selectedItem.type.isLiveStream() ) )
                            {
                                // Each PendingIntent gets a fresh request code because
                                // PendingIntents with the same component, action and request code
                                // are matched regardless of extras, and flag 0 would reuse an
                                // earlier one with its old track index.
                                final int intentId = RequestCodes.next();
                                final Playlist thisPlaylist = playlist;
                                final String title = selectedItem.title;
                                // The play intent carries everything AudioService needs to start
                                // the track on its own once the download finishes: index, player
                                // type 0, playlist id, the manager's action prefix, the title, and
                                // a pending load intent so the service can reload this playlist.
                                final Intent playIntent = new Intent( "com.solsarix.bible.luther.audio.action.PLAY",
                                                                      null, this, AudioService.class );
                                playIntent.putExtra( "com.solsarix.bible.luther.extra.TRACK_INDEX", itemId );
                                playIntent.putExtra( "com.solsarix.bible.luther.extra.PLAYER_TYPE", 0 );
                                if ( null != thisPlaylist )
                                {
                                    playIntent.putExtra( "com.solsarix.bible.luther.extra.PLAYLIST_ID", thisPlaylist.id );
                                }
                                playIntent.putExtra( "com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193213_PlaylistManager.getActionPrefix() );
                                if ( ( null != title ) && ( ! title.isEmpty() ) )
                                {
                                    playIntent.putExtra( "com.solsarix.bible.luther.extra.TITLE", title );
                                }
                                final Intent loadIntent = Audio193213_PlaylistManager.createLoadIntent( this, "Audio193213_playlist.json" );
                                playIntent.putExtra( "com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
                                PendingIntent pendingIntent = PendingIntent.getService( this, intentId, playIntent, 0 );
                                if ( null != pendingIntent )
                                {
                                    if ( null != cacheService )
                                    {
                                        // Plays once the item is downloaded
                                        cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        // Without a bound cache service the same request is sent
                                        // as a DOWNLOAD start command, carrying the URI, the
                                        // autoplay flag and the pending play intent.
                                        Intent cacheIntent = new Intent( "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                                                         null, getApplicationContext(), AudioCacheService.class );
                                        cacheIntent.putExtra( "com.solsarix.bible.luther.extra.FROM_URI", selectedItem.uri );
                                        cacheIntent.putExtra( "com.solsarix.bible.luther.extra.AUTOPLAY", true );
                                        cacheIntent.putExtra( "com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent );
                                        startService( cacheIntent );  /* launch the service */
                                    }

                                    getEventName();
                                    getString(R.string.Audio193213_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio193213");
                                }
                                else
                                {
                                    Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        if ( null != playlist )
                        {
                            AudioItem selectedItem = playlist.getItem( itemId );
                            // Download only: the same eligibility rule as download-then-play, but
                            // the command carries autoplay false and no play intent.
                            if ( ( null != selectedItem ) && ( selectedItem.isDownloadable() ) && ( ! selectedItem.type.isLiveStream() ) )
                            {
                                if (null != cacheService)
                                {
                                    cacheService.startDownload(selectedItem.uri);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent( "com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
                                                                     null, getApplicationContext(), AudioCacheService.class );
                                    cacheIntent.putExtra( "com.solsarix.bible.luther.extra.FROM_URI", selectedItem.uri );
                                    cacheIntent.putExtra( "com.solsarix.bible.luther.extra.AUTOPLAY", false );
                                    startService( cacheIntent );  /* launch the service */
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling needs the bound service; there is no start-command fallback
                        // for it.
                        if ( ( null != playlist ) && ( null != cacheService ) )
                        {
                            AudioItem selectedItem = playlist.getItem( itemId );
                            if (null != selectedItem)
                            {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        // Both play groups start the chosen track through playTrack and record a
                        // Play analytics event.
                        playTrack( itemId );
                        getEventName();
                        getString( R.string.Audio193213_activity_title );
                        Analytics.trackEvent( "Audio", "Play", "Audio193213" );
                        break;
                    }
                    case 16: {
                        // Pause and stop only act when this row is the current track of the
                        // playlist the service holds; for any other row the entry does nothing.
                        if ( ( audioService != null ) && ( playlist != null ) && ( playlist.isSamePlaylist(audioService.getPlaylist()) ) && ( playlist.isCurrentIndex(itemId) ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume( false );
                            Intent intent = new Intent( audioService.getPauseAction(),
                                                        null, this, audioService.getClass() );
                            startService( intent );
                        }
                        break;
                    }
                    case 17: {
                        if ( ( audioService != null ) && ( playlist != null ) && ( playlist.isSamePlaylist(audioService.getPlaylist()) ) && ( playlist.isCurrentIndex(itemId) ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume( false );
                            Intent intent = new Intent( audioService.getStopAction(),
                                                        null, this, audioService.getClass() );
                            startService( intent );
                        }
                        break;
                    }
                    case 18: {
                        if ( ( audioService != null ) && ( playlist != null ) )
                        {
                            boolean reset = false;
                            // For the current track the service seeks to 0 and the stored progress
                            // is cleared; for other tracks only the stored progress is cleared,
                            // which needs the bound cache service. The list is redrawn only if
                            // something was reset.
                            if ( ( playlist.isSamePlaylist(audioService.getPlaylist()) ) && ( playlist.isCurrentIndex(itemId) ) )
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume( false );
                                audioService.seekTo( 0 );
                                if (null != cacheService) {
                                    cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                }
                                reset = true;
                            }
                            else if (null != cacheService) {
                                cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                reset = true;
                            }
                            if (reset)
                            {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        if ( null != playlist )
                        {
                            AudioItem selectedItem = playlist.getItem( itemId );
                            if ( selectedItem != null )
                            {
                                // Deletion goes straight to the bound cache service, or is sent as
                                // a DELETE start command when it is not bound.
                                if ( null == cacheService )
                                {
                                    Intent cacheIntent = new Intent( "com.solsarix.bible.luther.AudioCache.action.DELETE",
                                                                     null, getApplicationContext(), AudioCacheService.class );
                                    cacheIntent.putExtra( "com.solsarix.bible.luther.extra.FROM_URI", selectedItem.uri );
                                    startService( cacheIntent );  /* launch the service */
                                }
                                else
                                {
                                    cacheService.deleteItem( selectedItem.uri );
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            }
            else if ( null != playlist )
            {
                AudioItem selectedItem = playlist.getItem( itemId );
                if ( selectedItem != null )
                {
                    pendingTrackInfoItem = selectedItem;
                    showDialog( 3 );
                }
            }
            // Every decoded group returns true, even when its conditions made it do nothing.
            return true;
        }

        return super.onContextItemSelected( item );
    }

    /**
     * Translates audio service broadcasts into UI updates. Broadcasts are dropped unless the
     * service holds this screen's playlist, so activity from another playlist does not change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action;
            action = intent.getAction();

            if ( ! isPlayingThisPlaylist() )
            {
                return;
            }

            if ( "com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateText = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown name, so the service must send one
                // of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // While preparing, the pause button shows and the position returns to 0:00
                    // with blinking stopped, so the user sees the new track starting.
                    case Preparing: {
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        resetBlink( );
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;
                    }
                    // On stop the title is blanked, unless it already reads no_track or nothing
                    // has been shown yet.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if ( ( statusText != null ) && ( ! statusText.equals(getString(R.string.no_track)) ) ) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // refreshPlaybackUi also reschedules the once-a-second progress updater for
                    // the new playing state.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink( );
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons( false );
                        startBlink( );
                        break;
                    }
                    default: {
                        /* ignore */
                        break;
                    }
                }
                // Redraws every row after any state change so per-track play indicators follow the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action) )
            {
                if (seekBar != null)
                {
                    // A missing position extra resets the seek bar and label to 0.
                    int progress = intent.getIntExtra( "com.solsarix.bible.luther.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( progress );
                    setCurrentTime( TimeFormatter.format(progress) );
                }
            }
            else if ( "com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String title = intent.getStringExtra( "com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT" );
                // An empty now-playing text is replaced by the no_track string rather than left
                // blank.
                if ( ( title == null ) || ( title.length() == 0 ) )
                {
                    title = getString( R.string.no_track );
                }
                else
                {
                    // Keep the title cleared while stopped
                    if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                         && (statusText != null) && ( ! statusText.equals( getString(R.string.no_track) ) ) )
                    {
                        // Blanked because the service is stopped and the title was already showing
                        // something other than no_track.
                        title = "";
                    }
                }
                setTrackTitle( title );
            }
            else if ( "com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action) )
            {
                // Nothing to do
            }
            else if ( "com.solsarix.bible.luther.broadcast.ERROR".equals(action) )
            {
                // An error message replaces the title; an error broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra( "com.solsarix.bible.luther.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action;
            action = intent.getAction();

            if ( "com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                // Nothing to do
            }
            else if ( "com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action) )
            {
                // Nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action;
            action = intent.getAction();

            if ( "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Computed before the playlist is replaced. It is true when the service is bound
                // and holds no playlist, or holds one that isSamePlaylist matches to the current
                // local list; a service playing another screen's list gives false, so that list is
                // kept.
                boolean handleUpdate = ! ( ( null == audioService ) || ( ( null != audioService.getPlaylist() ) && ( ! audioService.getPlaylist().isSamePlaylist(playlist) ) ) );
                // Modes are read before the swap, so the new list takes the modes from preferences
                // (or the old list) instead of whatever the loaded file stored.
                Playlist.RepeatMode repeatMode_ = GetRepeatMode();
                Playlist.ShuffleMode shuffleMode_ = GetShuffleMode();
                // The manager returns the list through the same static slot that savePlaylist and
                // expandPlaylist fill.
                Playlist newPlaylist = Audio193213_PlaylistManager.getLoadedPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode_;
                    playlist.shuffleMode = shuffleMode_;
                    // The order matters: the service gets the list with its current track carried
                    // over, then the adapter is rebuilt, the indicators updated and the list saved
                    // with its new modes.
                    updateServicePlaylist( playlist );
                    setupTrackList();
                    updateModeIndicators();
                    savePlaylist();
                    if ( handleUpdate )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                    // Once the swap is done, the UI is refreshed and a paused player on this list
                    // starts the time label blinking.
                    refreshPlaybackUi();
                    if ( ( null != audioService ) && ( isPlayingThisPlaylist() )
                         && ( audioService.getState() == AudioService.PlaybackState.Paused ) )
                    {
                        startBlink( );
                    }
                }
            }
            else if ( "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // No saved list was usable, so the list is rebuilt from the resource arrays, which
                // ends in PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ( "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Same swap as the loaded case, but not saved here because expandPlaylist already
                // asked the manager to save after expanding; the animation stops even when no list
                // came back.
                boolean handleUpdate = ! ( ( null == audioService ) || ( ( null != audioService.getPlaylist() ) && ( ! audioService.getPlaylist().isSamePlaylist(playlist) ) ) );
                Playlist.RepeatMode repeatMode_ = GetRepeatMode();
                Playlist.ShuffleMode shuffleMode_ = GetShuffleMode();
                Playlist newPlaylist = Audio193213_PlaylistManager.getLoadedPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode_;
                    playlist.shuffleMode = shuffleMode_;
                    updateServicePlaylist( playlist );
                    setupTrackList();
                    updateModeIndicators();
                    if ( handleUpdate )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ( "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
                // Nothing to do
            }
            else if ( "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // A missing status is ignored; a status name that isn't a PlaylistStatus constant
                // makes valueOf throw.
                String status = intent.getStringExtra( "com.solsarix.bible.luther.PlaylistManager.extra.STATUS" );
                if ( status != null )
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch ( playlistStatus )
                    {
                        // Only an expansion error needs action, ending the refresh animation
                        // started by expandPlaylist.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping its current track and state
    private void updateServicePlaylist( final Playlist newPlaylist )
    {
        // Without a bound service, or with a null list, nothing is handed over. When the service
        // has no list yet, the new one is given over directly with no index or state carried.
        if ( ( audioService != null ) && ( newPlaylist != null ) )
        {
            Playlist currentList = audioService.getPlaylist();
            if ( currentList != null )
            {
                Playlist.prepare();
                // When the service's list is not identical to the local one, it must be the same
                // playlist for any handoff to happen; a different playlist returns early and the
                // service keeps it.
                if ( ! currentList.isIdentical( playlist ) )
                {
                    if ( ! currentList.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }
                    // The current index is kept only if the service list's item at that index is
                    // the item the service is on. Otherwise the item is looked up in the new list,
                    // first as an item and then by URI; e.g. an index of -1 forces that search,
                    // and a miss leaves the new list's index unchanged.
                    int index = currentList.getCurrentIndex();
                    if ( ( index == -1 ) || ( ! AudioItem.areSame( currentList.getItem( index ), audioService.getCurrentItem() ) ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The player state is copied in every case where the service had a list, so the
                // new list reflects playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators( )
    {
        // Both indicators are redrawn from the resolved modes, which come from preferences when
        // those exist.
        updateShuffleIndicator( GetShuffleMode() );
        updateRepeatIndicator( GetRepeatMode() );
    }

    private void startBlink( )
    {
        if ( blinkTimer != null )
        {
            blinkTimer.start( );
        }
    }

    private void resetSeekBar( )
    {
        // onStop drops the cached seek bar, so it is looked up again before use.
        if ( seekBar == null )
        {
            seekBar = (SeekBar)findViewById( R.id.seekbar );
        }
        if ( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        setCurrentTime( "0:00" );
    }

    final void refreshPlaybackUi()
    {
        // Always looked up afresh, because onStop drops the cached reference; a layout without a
        // seek bar skips the whole refresh.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( null == seekBar )
        {
            return;
        }

        int time;

        // The interactive branch only applies while the service holds this screen's playlist;
        // otherwise everything is reset to an idle, disabled state.
        if ( ( null != audioService ) && ( isPlayingThisPlaylist() ) )
        {
            seekBar.setEnabled( true );
            if ( audioService.isPrepared() )
            {
                // The seek range equals the track duration, so progress values are playback
                // positions and can go straight to seekTo.
                seekBar.setMax( audioService.getDuration() );

                // The title is overwritten only when no text is shown yet, no view is cached, or
                // the text is no_track, so an error message or a newer now-playing text stays
                // visible.
                if ( ( null == trackTitleView ) || ( null == statusText ) || ( statusText.equals( getString(R.string.no_track) ) ) )
                {
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                time = audioService.getCurrentPosition();
                if ( -1 != time )
                {
                    seekBar.setProgress( time );
                    setCurrentTime( TimeFormatter.format(time) );
                }
                else
                {
                    seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                }
                time = audioService.getDuration();
                // A duration of -1, meaning unknown, shows "0:00".
                setTotalTime( ( ( time != -1 ) ? TimeFormatter.format(time) : "0:00" ) );
                if ( audioService.isPlaying() )
                {
                    // Re-run after a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Until the service has prepared the track, only the progress is zeroed and the
                // range is left as it was.
                seekBar.setProgress( 0 );
            }

            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch( SeekBar bar ) {
                }

                @Override
                public void onStartTrackingTouch( SeekBar bar ) {
                }

                @Override
                public void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
                    // Only drags by the user seek; progress set by code also fires this listener
                    // and must not loop back into seekTo. The playlist check runs again at drag
                    // time because the service may have switched lists.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo( progress );
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons( audioService.isPlaying() );
        }
        else
        {
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTime( "0:00" );
            setTotalTime( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            resetBlink( );
            // The idle state also redraws the rows so no track keeps a playing indicator.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons( boolean showPause )
    {
        // The pause button is shown only when asked and the service holds this playlist; otherwise
        // play is shown. The buttons are looked up lazily since they may not be cached yet.
        if (showPause && isPlayingThisPlaylist() ) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void expandPlaylist()
    {
        // Builds an empty list with this screen's name, modes and id, stashes it in the manager's
        // static slot, and sends the resource array ids for the tracks; the manager fills it,
        // saves it, and answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent( "com.solsarix.bible.luther.Audio193213.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193213_PlaylistManager.class );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.name = "Audio193213/playlist_16";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = GetShuffleMode();
        builder.repeatMode = GetRepeatMode();
        // The id is the class name, the same id onCreate gives the list it builds from resources.
        builder.id = getClass().getName();
        Audio193213_PlaylistManager.setLoadedPlaylist( builder.build( ) );
        intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193213_track_files );
        intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193213_track_titles );
        intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193213_track_descriptions );
        intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193213_track_types );
        intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193213_playlist.json" );
        intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );  /* launch the service */
        // Shows the refresh animation at once, or defers it until the menu exists.
        toggleRefreshAnimation( );
    }

    private Playlist.ShuffleMode GetShuffleMode( )
    {
        Playlist.ShuffleMode currentMode;
        // The stored preference wins, and LoadShuffleMode returns null only when no preferences
        // object exists; only then do the local list, the service, and finally SEQUENTIAL act as
        // fallbacks.
        currentMode = LoadShuffleMode( );
        if ( currentMode == null )
        {
            if ( null != playlist )
            {
                currentMode = playlist.shuffleMode;
            }
            else if ( null != audioService )
            {
                currentMode = audioService.getShuffleMode();
            }
            else
            {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    private Playlist.RepeatMode GetRepeatMode( )
    {
        Playlist.RepeatMode currentMode;
        // Same order as for shuffle: stored preference first, then the local list, the service,
        // and finally OFF.
        currentMode = LoadRepeatMode( );
        if ( currentMode == null )
        {
            if ( null != playlist )
            {
                currentMode = playlist.repeatMode;
            }
            else if ( null != audioService )
            {
                currentMode = audioService.getRepeatMode();
            }
            else
            {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }
        return currentMode;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist. The service's list is
     * shuffled only when its order differs from the local one, so a shared instance is not
     * shuffled twice; with no local playlist, it is always shuffled. The mode is committed under
     * "PLAYLIST_MODE", which GetShuffleMode reads first.
     */
    private void setShuffleMode( final Playlist.ShuffleMode mode, final String toast )
    {
        Playlist audioPlaylist;

        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                // Shuffling happens in place on the local list, which the adapter shows.
                playlist.shuffle();
            }
        }
        audioPlaylist = ( audioService != null ) ? audioService.getPlaylist() : null;
        if ( audioPlaylist != null )
        {
            audioPlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                // hasSameOrder catches the case where the service holds the very list just
                // shuffled, so it isn't shuffled a second time.
                if ( ( playlist != null ) ? ( ! audioPlaylist.hasSameOrder(playlist) ) : true )
                {
                    audioPlaylist.shuffle( );
                }
            }
        }

        updateShuffleIndicator( mode );

        SharedPreferences prefs = getPlayerPreferences( );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit( );
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name( ) );
                // commit writes synchronously on the calling thread, so the new mode is on disk
                // before the toast appears.
                editor.commit( );
            }
        }
        if ( ( toast != null ) && ( toast.length() > 0 ) )
        {
            showToast( toast );
        }
    }

    private void updateShuffleIndicator( final Playlist.ShuffleMode modeObject ) {
        ImageButton shuffleButton;
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // The secondary tint is the idle default; only SHUFFLE switches to the accent, keeping
            // whatever drawable the button already has.
            int color = secondaryColor;
            switch (modeObject) {
                case SHUFFLE: {
                    color = accentColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void setRepeatMode( final Playlist.RepeatMode mode, final String toast ) {
        if ( audioService != null )
        {
            // The service receives the mode through its setter, while the local list's field is
            // set directly; both need updating because either can become the service's list later.
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator( mode );

        SharedPreferences prefs = getPlayerPreferences( );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit( );
            if ( editor != null )
            {
                // Stored under REPEAT_MODE, the key LoadRepeatMode reads, so the mode outlives
                // this screen.
                editor.putString( "REPEAT_MODE", mode.name( ) );
                editor.commit( );
            }
        }

        if ( ( toast != null ) && ( toast.length() > 0 ) )
        {
            showToast( toast );
        }
    }

    private void updateRepeatIndicator( final Playlist.RepeatMode modeObject ) {
        ImageView repeatButton;
        repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // The accent tint marks an active mode: ALL_TRACKS and ONE_TRACK use it, with
            // ONE_TRACK also swapping to the repeat-one icon, while OFF uses the secondary tint.
            int color = secondaryColor;
            switch (modeObject) {
                case ALL_TRACKS: {
                    color = accentColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    color = accentColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private SharedPreferences getPlayerPreferences( )
    {
        // A fixed file name, unlike getPreferences, which keys its file by activity class; the
        // list scroll position goes there instead.
        return getSharedPreferences( "com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE );
    }

    private Playlist.RepeatMode LoadRepeatMode( )
    {
        SharedPreferences prefs = getPlayerPreferences( );
        if ( null != prefs )
        {
            // Defaults to OFF when nothing is stored; a stored string that isn't a RepeatMode name
            // makes valueOf throw.
            String modeString = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            return Playlist.RepeatMode.valueOf( modeString );
        }
        return null;
    }

    private Playlist.ShuffleMode LoadShuffleMode( )
    {
        SharedPreferences prefs = getPlayerPreferences( );
        if ( null != prefs )
        {
            // Defaults to SEQUENTIAL when nothing is stored; a stored string that isn't a
            // ShuffleMode name makes valueOf throw.
            String modeString = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            return Playlist.ShuffleMode.valueOf( modeString );
        }
        return null;
    }

    // Starts the refresh animation now, or once the menu item exists
    private void toggleRefreshAnimation( )
    {
        // With the item present, the flag is cleared because nothing remains to replay; otherwise
        // it is set, saved with instance state and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressAnimating = false;
        } else {
            progressAnimating = true;
        }
    }

    private void stopRefreshAnimation( )
    {
        // The flag is cleared even when no menu item exists, so a deferred start is cancelled as
        // well.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressAnimating = false;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share item is forced into the action bar with its icon, or removed when sharing is
        // off.
        if ( shareMenuEnabled )
        {
            MenuItem item = menu.findItem( R.id.share );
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
        {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only for expandable lists, and a refresh started before the
        // menu existed is shown now. Otherwise the reference is dropped so toggleRefreshAnimation
        // defers instead of touching a removed item.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                toggleRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Hands the same inflater and menu to the base class's createOptionsMenu for its own
        // entries.
        return super.createOptionsMenu( menuInflater, menu );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem rootItem;
        SubMenu tempMenu;

        rootItem = menu.findItem( R.id.shuffle_mode );
        if ( rootItem != null )
        {
            tempMenu = rootItem.getSubMenu( );
            if ( tempMenu != null )
            {
                // Any mode other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode shuffleMode = GetShuffleMode();
                MenuItem item = tempMenu.findItem( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        rootItem = menu.findItem( R.id.repeat_mode );
        if ( rootItem != null )
        {
            tempMenu = rootItem.getSubMenu( );
            if ( tempMenu != null )
            {
                Playlist.RepeatMode repeatMode = GetRepeatMode();
                // Repeat defaults to the OFF item, e.g. ONE_TRACK checks repeat_mode_single and
                // ALL_TRACKS checks repeat_mode_all.
                int itemIndex = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        itemIndex = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemIndex = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                    }
                }
                MenuItem item = tempMenu.findItem(itemIndex);
                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = true;
        String trackTitle;
        String shareInfo;
        Intent shareIntent;

        switch ( item.getItemId() )
        {
            case R.id.shuffle_mode_on: {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                // Shuffle items are reported unhandled so the base class's onOptionsItemSelected
                // also sees them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a local playlist; without one the item falls through to the
                // base class.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                shareInfo = "";
                // The share text is chosen in order: the service's now-playing text plus a
                // shareable URL, then the local list's current item, then a generic label line.
                // E.g. title "T" and shareable URI "U" give the listening_to text for "T" followed
                // by " U".
                if ( ( audioService != null ) && ( audioService.isPrepared() ) )
                {
                    trackTitle = audioService.getNowPlayingText();

                    if ( ( trackTitle != null ) && ( trackTitle.length() > 0 ) && ( ! (trackTitle.equals( getString(R.string.no_track) )) ) )
                    {
                        shareInfo = getString( R.string.listening_to, trackTitle );
                    }
                    final AudioItem audioItem = audioService.getCurrentItem( );
                    if ( ( null != audioItem ) && ( audioItem.hasShareableUrl() ) )
                    {
                        if ( shareInfo.length() > 0 )
                        {
                            shareInfo += " ";
                        }
                        shareInfo += audioItem.uri;
                    }
                }
                else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
                {
                    shareInfo = buildListeningText( playlist.getCurrentItem() );
                }
                // An empty result from both sources still shares a line built from the track
                // label.
                if ( shareInfo.length() == 0 )
                {
                    shareInfo = getString( R.string.listening_to, TrackLabels.getLabel(this, currentIndex) );
                }
                shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, shareInfo );
                startActivity( shareIntent );
                break;
            }
            case R.id.stop: {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(),
                                                null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            }
            case R.id.goto_current_track: {
                // This entry only shows a toast.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show( );
                break;
            }
            case R.id.refresh: {
                performRefreshAction( );
                break;
            }
            default: {
                handled = false;
            }
        }
        // Unhandled items go to the base class.
        return ( handled || super.onOptionsItemSelected(item) );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions, int[] grantResults )
    {
        // The request code is the ringtone kind chosen in setRingtoneWithPermission; the track
        // comes from the pending field because permission results don't carry it.
        switch (requestCode) {
            case 1: { // RINGTONE
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // NOTIFICATION
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // ALARM
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every request code, including ones passed to the base class, so a stale
        // pair can't leak into a later request.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        switch ( requestCode )
        {
            case REQUEST_WRITE_SETTINGS:
                // Back from the settings screen, the grant is checked again. When granted and both
                // pending values are set, the flow continues into the storage permission step;
                // otherwise it is abandoned.
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
        }

        // The base class receives every result, including this one.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void performRefreshAction( )
    {
        // The scroll position is saved first so setupTrackList, run when the expanded list
        // arrives, scrolls back to the same row.
        saveListPosition( );
        expandPlaylist();
        getEventName();
        getString(R.string.Audio193213_activity_title);
        Analytics.trackEvent( "Audio", "Refresh", "Audio193213" );
        Analytics.logDetail("Audio", "Refresh", null);
    }

    private void playTrack( int trackIndex )
    {
        AudioItem selectedItem;

        // The local current index is set first so the service receives the list already pointing
        // at the chosen track.
        if ( ( null != playlist ) )
        {
            playlist.setCurrentIndex( trackIndex );
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        // The item is fetched through the adapter; without an adapter or a bound service only the
        // local index changes.
        selectedItem = ( adapter != null ) ? adapter.getItem(trackIndex) : null;

        if ( ( selectedItem != null ) && ( audioService != null ) )
        {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoResume( false );
            Intent intent = new Intent( audioService.getPlayAction(),
                                        null, this, audioService.getClass() );
            intent.putExtra( "com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex );
            startService( intent );  /* launch the service */
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If not yet bound, do so now
            if ( ! serviceConnected )
            {
                serviceBinding = true;
                // Binds with the play intent and returns; onServiceConnected then refreshes the
                // UI, so refreshing here would find no service.
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            refreshPlaybackUi( );
        }
    }

    @Override
    public void onClick( View view )
    {
        if ( view == null )
        {
            return;
        }

        Playlist.RepeatMode repeat;
        Playlist.ShuffleMode shuffle;
        Intent intent;
        String message;

        switch ( view.getId() ) {
            case R.id.play: {
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    intent = new Intent( audioService.getPlayAction(),
                                         null, this, audioService.getClass() );
                    // Play resumes the local list's current track, or track 0 without a list,
                    // after handing the list to the service.
                    intent.putExtra( "com.solsarix.bible.luther.extra.TRACK_INDEX",
                                     ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.solsarix.bible.luther.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                    getEventName();
                    getString(R.string.Audio193213_activity_title);
                    Analytics.trackEvent( "Audio", "Play", "Audio193213" );
                }
                break;
            }
            case R.id.pause: {
                if ( audioService != null )
                {
                    Intent intent2 = new Intent( audioService.getPauseAction(),
                                                 null, this, audioService.getClass() );
                    startService( intent2 );
                }
                break;
            }
            case R.id.stop: {
                if ( audioService != null )
                {
                    Intent intent2 = new Intent( audioService.getStopAction(),
                                                 null, this, audioService.getClass() );
                    startService( intent2 );
                }
                break;
            }
            case R.id.prev: {
                // Previous and next go to the service only when it holds this list; otherwise they
                // just move the local cursor and redraw, without starting playback.
                if ( isPlayingThisPlaylist() )
                {
                    intent = new Intent( audioService.getPreviousAction(),
                                         null, this, audioService.getClass() );
                    startService( intent );
                }
                else if ( null != playlist )
                {
                    playlist.previous( );
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                break;
            }
            case R.id.next: {
                if ( isPlayingThisPlaylist() )
                {
                    intent = new Intent( audioService.getNextAction(),
                                         null, this, audioService.getClass() );
                    startService( intent );
                }
                else if ( null != playlist )
                {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Shuffle toggles between two modes, and any non-SEQUENTIAL mode turns off.
                shuffle = GetShuffleMode( );
                if ( shuffle == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    message = getString( R.string.audio_shuffle_is_on );
                }
                else
                {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString( R.string.audio_shuffle_is_off );
                }
                setShuffleMode(shuffle, message);
                break;
            }
            case R.id.indicator_repeat: {
                repeat = GetRepeatMode( );
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // new mode.
                switch (repeat) {
                    case OFF: {
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        message = getString( R.string.repeating_current_song );
                        setRepeatMode(repeat, message);
                        break;
                    }
                    case ONE_TRACK: {
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString( R.string.repeating_all_songs );
                        setRepeatMode(repeat, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeat = Playlist.RepeatMode.OFF;
                        message = getString( R.string.repeat_is_off );
                        setRepeatMode(repeat, message);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    final void setupTrackList()
    {
        if ( null == trackList )
        {
            return;
        }

        // The first call creates the adapter with this activity as context, click listener and
        // context-menu creator; later calls only swap the playlist into it.
        if ( trackList.getAdapter() == null )
        {
            trackList.setAdapter( new PlaylistAdapter( this, this, this, playlist,
                                                       R.layout.audio_list_row_audio193213 ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll row is reapplied after every adapter change.
        restoreListPosition( );

        // Without a list or a service, any autoplay request stays pending for onServiceConnected.
        if ( ( null == playlist ) || ( null == audioService ) )
        {
            return;
        }
        if ( 0 <= autoPlayTrack )
        {
            boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
            // The same rule as onServiceConnected: play only when the service is stopped or paused
            // on another list.
            if ( audioService.isStopped() || ( audioService.isPaused() && ( ! sameList ) ) )
            {
                playTrack( autoPlayTrack );
            }
            autoPlayTrack = -1;
        }
        else if ( ! startPlayPending )
        {
            return;
        }
        else
        {
            boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
            if ( audioService.isStopped() || ( audioService.isPaused() && ( ! sameList ) ) )
            {
                playTrack( 0 );
            }
        }
        // Reached after handling either request, so startPlayPending is cleared in both branches.
        startPlayPending = false;
    }

    private void restoreListPosition( )
    {
        SharedPreferences prefs;
        // getPreferences keys the file by this activity's class, so each player screen keeps its
        // own row; a missing value scrolls to the top.
        prefs = getPreferences( Context.MODE_PRIVATE );
        if ( null != prefs )
        {
            int index = prefs.getInt("listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( index );
            }
        }
    }

    private void saveListPosition( )
    {
        SharedPreferences prefs;
        int position;

        if ( null != layoutManager )
        {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0. The list's player state and current index are saved with it.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == -1 )
            {
                position = 0;
            }
            prefs = getPreferences( Context.MODE_PRIVATE );
            if ( null != prefs )
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void showToast( final String text )
    {
        // Empty or null text shows nothing; otherwise the single cached toast is retitled and
        // shown again.
        if ( ( text != null ) && ( text.length() > 0 ) )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( text );
                toast.show( );
            }
        }
    }

    private boolean isPlayingThisPlaylist( )
    {
        // Compares playlist identity only, so it is true while the service holds this list whether
        // it is playing, paused or stopped.
        return ( ( null != audioService ) && ( null != playlist ) && ( playlist.isSamePlaylist(audioService.getPlaylist()) ) );
    }

    private boolean cachedFileExists( final String fileName )
    {
        // Checks the disk at the path the cache service reports for the file name, so a record
        // saying downloaded is not trusted without the file.
        return ( cacheService != null ) && ( fileName != null ) && ( fileName.length() > 0 )
               && new File( cacheService.getItemPath( fileName ) ).exists();
    }

    /**
     * Builds "title (artist, album, composer)", leaving out empty parts; for example, title "T"
     * with album "B" and composer "C" gives "T (B, C)". A web address is appended after a space.
     * Without a title the URI is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildListeningText( final AudioItem audioItem )
    {
        boolean hasArtist, hasAlbum, hasComposer;
        String trackMetaData = "";

        if ( null != audioItem )
        {
            if ( ( audioItem.title != null ) && ( audioItem.title.length() > 0 ) )
            {
                String titleText = audioItem.title;
                hasArtist = ( audioItem.artist != null ) && ( audioItem.artist.length() > 0 );
                hasAlbum = ( audioItem.album != null ) && ( audioItem.album.length() > 0 );
                // The third optional part is read from the item's year field.
                hasComposer = ( audioItem.year != null ) && ( audioItem.year.length() > 0 );
                if ( ( hasArtist ) || ( hasAlbum ) || ( hasComposer ) )
                {
                    titleText = audioItem.title + " (";

                    if ( hasArtist )
                    {
                        titleText += audioItem.artist;
                        if ( hasAlbum )
                        {
                            titleText += ", " + audioItem.album;
                        }
                        if ( hasComposer )
                        {
                            titleText += ", " + audioItem.year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        titleText += audioItem.album;
                        if ( hasComposer )
                        {
                            titleText += ", " + audioItem.year;
                        }
                    }
                    else if ( hasComposer )
                    {
                        titleText += audioItem.year;
                    }

                    titleText += ")";
                }
                if ( audioItem.hasShareableUrl() )
                {
                    // With a shareable URI, it follows the title after a space, e.g. "T (B) U".
                    trackMetaData = ( titleText.length() > 0 ? titleText + " " : titleText ) + audioItem.uri;
                }
                else
                {
                    trackMetaData = titleText;
                }
            }
            else if ( ( audioItem.uri != null ) && ( audioItem.uri.length() > 0 ) )
            {
                trackMetaData = audioItem.uri;
            }
        }
        // An empty result is returned unwrapped so callers can test its length and fall back to
        // another text.
        return trackMetaData.length() > 0 ? getString( R.string.listening_to, trackMetaData ) : trackMetaData;
    }

    private void resetBlink( )
    {
        // The timer is stopped only once the time label is known; before that the blink ticks have
        // no visible effect anyway.
        if ( ( blinkTimer != null ) && ( currentTimeView !=  null ) )
        {
            blinkTimer.stop( );
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle( final String text )
    {
        // The text is recorded even when no view exists yet, so it is saved with instance state
        // and reapplied in onCreate.
        statusText = text;
        if ( null == trackTitleView )
        {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText( text );
        }
    }

    private void setCurrentTime( final String text )
    {
        // The label is cached after the first lookup; onStop does not clear it.
        if ( null == currentTimeView )
        {
            currentTimeView = (TextView)findViewById( R.id.time_current );
        }
        if ( null != currentTimeView )
        {
            currentTimeView.setText( text );
        }
    }

    private void setTotalTime( final String text )
    {
        if ( null == totalTimeView )
        {
            totalTimeView = (TextView)findViewById( R.id.time_total );
        }
        if ( null != totalTimeView )
        {
            totalTimeView.setText( text );
        }
    }

    private String getRingtoneTypeName( int ringtoneType )
    {
        int messageId;
        // Maps only the three RingtoneManager types to names and throws IllegalArgumentException
        // for any other value.
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE: {
                messageId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                messageId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                messageId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException( "Invalid type: " + String.valueOf( ringtoneType ) );
            }
        }
        return getString( messageId );
    }

    /**
     * Shows the track info dialog for the given item.
     */
    private void showTrackInfo( final AudioItem audioItem, final TrackMetadata2 metadata )
    {
        // Called with stream metadata, possibly from a background callback. It clears the task
        // references at once and posts the dialog work to the UI handler, which swaps the progress
        // dialog for the track info dialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( handler != null )
        {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String status;

                    // TrackMetadata2.empty() is compared by reference.
                    if ( ( metadata == null ) || ( metadata == TrackMetadata2.empty() ) )
                    {
                        trackInfoTitle = audioItem.title;
                        status = "";
                    }
                    else
                    {
                        // Stream metadata is joined with the platform line separator, as is the
                        // extra song title placed under the track title.
                        String lineEnd = System.getProperty( "line.separator" );

                        if ( metadata.getSongTitle().length() > 0 )
                        {
                            trackInfoTitle = audioItem.title + lineEnd + lineEnd + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online; the lines then list current and
                        // unique listeners, peak, maximum and bitrate.
                        status = getString( ( metadata.status != 0 ) ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineEnd +
                                 getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + lineEnd +
                                 getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + lineEnd +
                                 getString( R.string.metadata_max_listeners, metadata.maxListeners ) + lineEnd +
                                 getString( R.string.metadata_bitrate, metadata.bitrate );
                    }
                    trackInfoShoutcast = status;
                    // Streams provide no tag fields, so these are blanked and onPrepareDialog
                    // hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The logged label depends on whether the URI differs from the last failed
                    // status page.
                    Analytics.logDetail("Audio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewBadHtml( final String uri )
    {
        // A null URI gives false; e.g. with no failure recorded yet, any non-null URI gives true.
        return (( uri != null ) && ( ! uri.equals( lastBadHtml ) ));
    }

    @Override
    protected Dialog onCreateDialog( final int id )
    {
        Dialog dialog;
        switch(id)
        {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children; both OK and cancel clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this )
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface theDialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface theDialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Indeterminate progress shown while metadata loads; onPrepareDialog, not this
                // method, starts the lookup.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface theDialog) {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog starts a new
                        // lookup.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    private void showConfirmDialog( final String message,
                                    final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
        // Both buttons call the same listener, which tells them apart by the which argument; back
        // or outside touch goes to the cancel listener.
        new AlertDialog.Builder( this )
                .setMessage(message)
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // For id 2 the saved fields fill the track info views; for id 3 the metadata lookup for
        // pendingTrackInfoItem starts.
        super.onPrepareDialog(id, dialog);
        if ( id == 2 )
        {
            if ( ( showingTrackInfo ) && ( trackInfoView != null ) )
            {
                TextView textView = (TextView)trackInfoView.findViewById( R.id.title_text );
                if ( textView != null )
                {
                    // An empty or null title shows the track_has_no_title string.
                    textView.setText( ( (( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 )) ? trackInfoTitle : getString(R.string.track_has_no_title)) );
                }

                // Show/hide artist information
                View heading = trackInfoView.findViewById( R.id.artist_heading );
                View line = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                if ( ( trackInfoArtist == null ) || ( trackInfoArtist.length() == 0 ) )
                {
                    if ( heading != null ) heading.setVisibility(View.GONE);
                    if ( line != null ) line.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility(View.GONE);
                }
                else
                {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( line != null ) line.setVisibility( View.VISIBLE );
                    if ( textView != null )
                    {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }

                // Show/hide album information
                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView)trackInfoView.findViewById( R.id.album_text );
                if ( ( trackInfoAlbum == null ) || ( trackInfoAlbum.length() == 0 ) )
                {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( line != null ) line.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
                else
                {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( line != null ) line.setVisibility( View.VISIBLE );
                    if ( textView != null )
                    {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }

                // Show/hide year information
                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView)trackInfoView.findViewById( R.id.year_text );
                if ( ( trackInfoYear == null ) || ( trackInfoYear.length() == 0 ) )
                {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( line != null ) line.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
                else
                {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( line != null ) line.setVisibility( View.VISIBLE );
                    if ( textView != null )
                    {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }

                // Show/hide Shoutcast information
                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                if ( ( trackInfoShoutcast == null ) || ( trackInfoShoutcast.length() == 0 ) )
                {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( line != null ) line.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
                else
                {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( line != null ) line.setVisibility( View.VISIBLE );
                    if ( textView != null )
                    {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }

                // Show/hide description information
                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView)trackInfoView.findViewById( R.id.description_text );
                if ( ( trackInfoDescription == null ) || ( trackInfoDescription.length() == 0 ) )
                {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( line != null ) line.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
                else
                {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( line != null ) line.setVisibility( View.VISIBLE );
                    if ( textView != null )
                    {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        // Restore the saved scroll position
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollview != null )
                        {
                            // Posted so the scroll happens after the dialog has been laid out; the
                            // saved position only applies when a description is shown.
                            scrollview.post( new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if ( id == 3 )
        {
            // The field is read once into a final local that the callbacks below capture.
            final AudioItem audioItem = pendingTrackInfoItem;
            if ( audioItem != null )
            {
                // Live streams get a status page lookup unless this URI already failed, in which
                // case the dialog opens at once with empty metadata.
                if ( audioItem.type.isLiveStream() )
                {
                    if ( isNewBadHtml( audioItem.uri ) )
                    {
                        pendingTrackInfoItem = audioItem;
                        MediaCallbacks.Listener listener = new MediaCallbacks.Listener() {
                            @Override
                            public void onMetadata( TrackMetadata2 metadata ) {
                                // The metadata arrives here and is passed on to showTrackInfo,
                                // which moves the dialog work to the UI thread.
                                showTrackInfo( audioItem, metadata );
                            }

                            @Override
                            public void onError( String streamUrl, int code ) {
                                // A stream without a usable status page records this URI, so
                                // later requests for the same stream skip the lookup.
                                if ( ( code == StreamInfoTask.ERROR_BAD_PAGE ) || ( code == StreamInfoTask.ERROR_NO_PAGE ) )
                                {
                                    lastBadHtml = streamUrl;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask( listener );
                        trackInfoTask = streamTask;
                        // The stream URI is the only parameter the task receives.
                        streamTask.execute( new String[]{ audioItem.uri } );
                        return;
                    }
                    // Passing TrackMetadata2.empty() makes showTrackInfo skip the stream status
                    // lines.
                    showTrackInfo( audioItem, TrackMetadata2.empty() );
                    return;
                }
                pendingTrackInfoItem = audioItem;
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onMetadataLoaded( TrackMetadata metadata ) {
                        // Runs on the UI thread. The file's tags fill artist, album and year;
                        // without tags they stay empty.
                        removeDialog( 3 );
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        trackInfoTitle = audioItem.title;
                        // Missing metadata gives empty artist, album and year, and onPrepareDialog
                        // then hides those sections.
                        trackInfoArtist = ( metadata != null ) ? metadata.artist : "";
                        trackInfoAlbum = ( metadata != null ) ? metadata.album : "";
                        trackInfoYear = ( metadata != null ) ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog( 2 );
                        Analytics.trackEvent( "Audio", "Show Track Info", "MediaMetadata" );
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor; other items go to the
                // file task by URI.
                if ( audioItem.isAsset() )
                {
                    AssetInfoTask assetTask = new AssetInfoTask( listener );
                    trackInfoTask = assetTask;
                    try
                    {
                        String audioUrl = audioItem.uri;
                        String trackFolder = (playlist != null ? playlist.folder : null);
                        // The playlist folder is prefixed when non-empty, e.g. folder "music" and
                        // URI "a.mp3" give "music/a.mp3"; a null or empty folder leaves the URI as
                        // is.
                        String assetPath = ( ( trackFolder != null ) && ( ! "".equals( trackFolder ) ) ) ? trackFolder + "/" + audioUrl : audioUrl;
                        // AssetManager.openFd throws IOException for a missing asset and for
                        // assets stored compressed.
                        assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetPath ) } );
                        return;
                    }
                    catch ( IOException e )
                    {
                        // Dismissal is posted because showDialog calls show() after
                        // onPrepareDialog returns, so removing the dialog directly would be
                        // followed by it appearing anyway.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if ( handler != null )
                        {
                            handler.post( new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog( 3 );
                                    Toast.makeText( Audio193213.this, R.string.error_getting_media_data, Toast.LENGTH_LONG ).show();
                                }
                            } );
                        }
                        return;
                    }
                }
                // Any item that is neither a stream nor an asset is looked up by its URI.
                FileInfoTask fileTask = new FileInfoTask( listener );
                trackInfoTask = fileTask;
                fileTask.execute( new String[]{ audioItem.uri } );
                return;
            }
            // No pending item: the progress dialog is dismissed after it shows, and an error toast
            // appears.
            if ( handler != null )
            {
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        removeDialog( 3 );
                        Toast.makeText( Audio193213.this, R.string.error_getting_media_data, Toast.LENGTH_LONG ).show();
                    }
                } );
            }
            Analytics.logDetail( "Audio", "Show Track Info", "Error (AudioItem null)" );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first; the views looked up below come from the layout it sets.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle( R.string.Audio193213_activity_title );
        // The music controls are inflated into the stub; a null inflate result hides the stub.
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if ( null != stub )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // With View.NO_ID the inflated controls keep the id from their own layout, which
            // is the id that findViewById(R.id.music_controls) uses later.
            stub.setInflatedId( View.NO_ID );
            // A null result from inflate leaves no controls, so the stub is hidden.
            if ( stub.inflate() == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Listeners are attached only to controls the layout contains; onClick dispatches on the
        // view id.
        if ( null == playButton ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if ( null == pauseButton ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Row changes don't change the RecyclerView's own size, which lets it skip relayout of the
        // whole list.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if ( savedInstanceState != null )
        {
            // A saved pending item also counts as pending track info, which later sets the load
            // age to zero.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrackInfoItem != null )
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again right away instead of waiting for a broadcast.
            if ( null != statusText )
            {
                setTrackTitle( statusText );
            }
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        final Intent intent = getIntent( );
        if ( intent != null )
        {
            // Saved state wins over the launching intent, so after rotation an autoplay already
            // consumed (saved as -1) is not replayed.
            autoPlayTrack = ( savedInstanceState != null ? savedInstanceState.getInt( "AutoPlayTrack", -1 )
                    : intent.getIntExtra( "AutoPlayTrack", -1 ) );
            intent.getBooleanExtra( "fromNotification",false );
        }

        // A recreated screen does not restart a pending play request.
        startPlayPending = false;

        // While the manager is busy loading or expanding, no new request is sent; the answer
        // arrives as a broadcast once onStart registers the receiver.
        if ( ! Audio193213_PlaylistManager.isLoadingOrExpanding(this) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193213_track_types, R.array.Audio193213_track_files);
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // A saved list up to a day old may be loaded; zero is passed instead when track
                // info is showing or being fetched.
                loadPlaylist( ( ! showingTrackInfo && ! trackInfoPending ) ? DateUtils.DAY_IN_MILLIS : 0L ); // 24 hours
            }
            else
            {
                // A list that cannot be expanded is built straight from the resource arrays with
                // the same name, modes and id, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.name = "Audio193213/playlist_16";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks( this, R.array.Audio193213_track_files, R.array.Audio193213_track_titles, R.array.Audio193213_track_descriptions, R.array.Audio193213_track_types );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = GetShuffleMode();
                resourceBuilder.repeatMode = GetRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build( );
                setupTrackList();
            }
        }
        else
        {
            // A recreated screen took these flags from saved state; a fresh one computes them
            // here.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio193213_track_types, R.array.Audio193213_track_files );
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running shows the refresh animation again.
            if ( Audio193213_PlaylistManager.isExpanding( this ) )
            {
                toggleRefreshAnimation( );
            }
        }

        // Let the volume keys control media playback
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadBanner(this, (LinearLayout)findViewById( R.id.contentAdLayout ));
        // The rotation is recorded at creation.
        final Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null )
        {
            displayRotation = display.getRotation( );
        }

        // -1 means no explicit foreground, so colors come from the toolbar theme.
        applyThemeColors( -1 );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll row is saved at every pause, so recreation and refresh restore it.
        saveListPosition( );
        retainedInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Expandable lists are reread on return depending on the manager's stored status: EXPANDED
        // triggers another expansion, SAVED a load with a day's age limit, and any other status
        // nothing.
        if ( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status = Audio193213_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance( ) {
        // Marks the instance as retained across a configuration change; onPause clears the mark
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final void onItemClick( int position )
    {
        // Negative positions are ignored, so no track is played for them.
        if ( position < 0 )
        {
            return;
        }

        playTrack( position );
        getEventName();
        getString(R.string.Audio193213_activity_title);
        Analytics.trackEvent( "Audio", "Play", "Audio193213" );
    }

    /**
     * Reconciles cache records with files on disk and the player's state for each track of the
     * activity's playlist, then redraws the list when anything changed. The activity field must be
     * assigned before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio193213 activity;

        @Override
        protected final Object doInBackground(Object[] params )
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updateRequired = false;

            if ( ( currentPlaylist != null ) && ( activity.cacheService != null ) )
            {
                // With caching disabled, every record marked downloaded is cleared below, since
                // the check requires both the setting and the file.
                boolean cache = CachePreferences.isCacheEnabled( );
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled( );
                if ( activity.audioService != null )
                {
                    // Tracks are matched against the service's current item only when the service
                    // holds this list; otherwise AudioItem.empty() is compared instead.
                    boolean samePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();

                    for ( int audioIndex = 0; ( audioIndex < total ) && ( ! isCancelled() ); audioIndex++ )
                    {
                        AudioItem playlistItem = activity.playlist.getItem( audioIndex );
                        if ( playlistItem != null )
                        {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs( currentItem );

                            // Update the status of downloads and downloaded files
                            if ( activity.cacheService.hasItem( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                // A record marked downloaded whose file is gone, or with caching
                                // off, loses the mark. A DOWNLOADED state without the mark gains
                                // it if the file exists, or else drops to NONE.
                                if ( cacheItem.downloaded )
                                {
                                    if ( ! ( cache && activity.cachedFileExists( cacheItem.fileName ) ) )
                                    {
                                        activity.cacheService.setItemDownloaded( uri, false );
                                        updateRequired = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if ( cache && activity.cachedFileExists( cacheItem.fileName ) )
                                    {
                                        activity.cacheService.setItemDownloaded( uri, true );
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState( uri, CacheItem.CacheState.NONE );
                                    }
                                    updateRequired = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued downloadable non-stream tracks
                                // start downloading.
                                if ( ( autoDownload ) && ( state == CacheItem.CacheState.QUEUED ) )
                                {
                                    if ( ( playlistItem.isDownloadable() ) && ( ! playlistItem.type.isLiveStream() ) )
                                    {
                                        activity.cacheService.startDownload( playlistItem.uri );
                                    }
                                }
                                else if ( ( ( state == CacheItem.CacheState.PLAYING ) || ( state == CacheItem.CacheState.STREAMING ) )
                                          && ( ( ! samePlaylist ) || ( ! isCurrent ) ) )
                                {
                                    activity.cacheService.setItemState( uri, CacheItem.CacheState.STOPPED );
                                    updateRequired = true;
                                }
                            }

                            // Mirror the player state on the current item
                            if ( ( samePlaylist ) && ( isCurrent ) )
                            {
                                CacheItem.CacheState playState;
                                // The current track mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED when paused, and unchanged when stopped.
                                if ( activity.audioService.isPlaying( ) )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if ( ! activity.audioService.isPaused() )
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState( uri, playState );
                                updateRequired = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the download records are reconciled, with
                    // no player states touched.
                    int total = activity.playlist.size();
                    for ( int audioIndex = 0; ( audioIndex < total ) && ( ! isCancelled() ); audioIndex++ )
                    {
                        AudioItem playlistItem = activity.playlist.getItem( audioIndex );
                        if ( playlistItem != null )
                        {
                            String uri = playlistItem.uri;
                            if ( activity.cacheService.hasItem( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                if ( cacheItem.downloaded )
                                {
                                    if ( cache && activity.cachedFileExists( cacheItem.fileName ) )
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded( uri, false );
                                }
                                else
                                {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                    {
                                        continue;
                                    }
                                    if ( cache && activity.cachedFileExists( cacheItem.fileName ) )
                                    {
                                        activity.cacheService.setItemDownloaded( uri, true );
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState( uri, CacheItem.CacheState.NONE );
                                    }
                                }
                                updateRequired = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            return updateRequired;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The boolean from doInBackground, auto-boxed; a cancelled run does not redraw.
            Boolean updateRequired = (Boolean)result;

            if ( ( ! isCancelled() ) && ( updateRequired ) && ( activity.trackList != null ) )
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        // The base class saves its state first, then this screen's fields are added.
        super.onSaveInstanceState( savedInstanceState );
        savedInstanceState.putInt( "AutoPlayTrack", autoPlayTrack );

        // Only a fetch in progress is saved, so a recreated screen knows a lookup was pending.
        if ( pendingTrackInfoItem != null )
        {
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        }

        savedInstanceState.putString( "LastBad7Html", lastBadHtml );
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view at save time, since it isn't tracked
        // while the user scrolls.
        if ( ( showingTrackInfo ) && ( trackInfoView != null ) )
        {
            View v = trackInfoView.findViewById( R.id.scrollview );
            if ( v != null )
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart( )
    {
        super.onStart( );

        // Check for updated player preferences
        playerType = PodcastPreferences.getPlayerType( this );

        // Binds both services once per start cycle; serviceBinding stays set until onStop, so
        // repeated starts don't stack bindings.
        if ( ( ! serviceConnected ) && ( ! serviceBinding ) )
        {
            serviceBinding = true;
            // The service receives this intent through binding rather than as a start command;
            // BIND_AUTO_CREATE creates the service if it isn't running.
            Intent intent = new Intent( "com.solsarix.bible.luther.audio.action.START",
                                        null, this, AudioService.class );
            intent.putExtra( "com.solsarix.bible.luther.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // Listen for events from the audio service
        if ( audioServiceReceiver == null )
        {
            // Receivers are registered with the local broadcast manager, so only broadcasts from
            // inside this app reach them, and onStop unregisters each one.
            IntentFilter onAudioChange = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            onAudioChange.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            onAudioChange.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            onAudioChange.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            onAudioChange.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            onAudioChange.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver, onAudioChange );
            }
        }

        // Listen for events from the Set Ringtone Service
        if ( ringtoneReceiver == null )
        {
            IntentFilter onRingtonesChange = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            onRingtonesChange.addAction( "com.solsarix.bible.luther.SetRingtoneService.ERROR" );
            onRingtonesChange.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                localBroadcastManager.registerReceiver( ringtoneReceiver, onRingtonesChange );
            }
        }

        // Listen for events from the playlist manager
        if ( playlistReceiver == null )
        {
            IntentFilter onPlaylistChange = new IntentFilter("com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            onPlaylistChange.addAction( "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            onPlaylistChange.addAction( "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            onPlaylistChange.addAction( "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            onPlaylistChange.addAction( "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.ERROR" );
            onPlaylistChange.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                localBroadcastManager.registerReceiver(playlistReceiver, onPlaylistChange);
            }
        }

        // The UI is refreshed before the services connect, showing the idle state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi( );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onStop( )
    {
        super.onStop();

        // An expandable list is saved at each stop unless the manager is already saving or
        // expanding.
        if ( ( playlistExpandable ) && ( ! Audio193213_PlaylistManager.isSavingOrExpanding(this) ) )
        {
            savePlaylist( );
        }

        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // The binding flag is captured before it is cleared so that a cache bind issued this cycle
        // is released even if it never connected.
        boolean bindsMade = serviceBinding;
        if ( serviceConnected || serviceBinding )
        {
            unbindService( audioConnection );
            serviceConnected = false;
            serviceBinding = false;
        }
        if ( cacheBound || bindsMade )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again; the refresh animation is
        // stopped along with any deferred start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation( );
    }

    @Override
    protected void onUserLeaveHint( )
    {
    }

    @Override
    public void onDestroy( )
    {
        // A running metadata task is cancelled so it doesn't deliver into a destroyed screen.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped here, after onStop has already unbound.
        audioService = null;

        if ( blinkTimer != null )
        {
            // The blink timer is stopped so it doesn't keep toggling a destroyed view.
            blinkTimer.stop( );
        }

        super.onDestroy();
    }
}
