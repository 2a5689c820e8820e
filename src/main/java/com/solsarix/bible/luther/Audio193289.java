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

import java.io.File;
import java.io.IOException;

/**
 * Passes itself as the first three PlaylistAdapter constructor arguments in refreshPlaylistView,
 * so row clicks reach onItemClick and the row context menu is built by onCreateItemContextMenu.
 */
public class Audio193289 extends AndromoActivity
                          implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Assigned from the binder in serviceConnection and set back to null in onDestroy; most uses
     * check for null first because clicks, menus and broadcasts can arrive before the connection
     * does.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, so exactly one
     * instance listens per started period.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set true on connection and false on disconnect or in onStop, where it decides together with
     * bindRequested whether unbindService is called.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service reference from cacheServiceConnection; when it is null, the download, cache
     * and delete actions fall back to startService intents addressed to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Listens for the two SetRingtoneService result actions; like the other receivers it lives
     * only from onStart to onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error results from Audio193289_PlaylistManager; it is the
     * only place a loaded or expanded playlist replaces this.playlist.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager used for all three receivers, obtained first in onCreate so onStart
     * can register with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background reconciliation of cache entries with the files on disk; cancelled and dropped in
     * onStop so it cannot touch the list after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean firstRun = true;
    /**
     * Static, so one ad policy object serves every instance of this activity; shouldShowAds asks
     * it with the key "none".
     */
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();

    /**
     * Last background color given to applyColors other than -1, applied to the music controls bar.
     */
    private int musicControlsColor;
    /**
     * Root of the track info dialog's layout, inflated when dialog 2 is created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Starts at -1 and is handed to TrackLabels.getLabel when a share text would otherwise be
     * empty.
     */
    int currentIndex = -1;

    /**
     * Track index to start automatically, -1 for none; comes from saved state or the launching
     * intent, and refreshPlaylistView or onServiceConnected resets it to -1 once it has been acted
     * on.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started once the playlist and the service are both ready; onCreate
     * clears it and the two consuming paths clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and replayed by a
     * posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2; they are filled by FileInfoCallback or
     * showTrackInfo and saved and restored with the instance state so a recreated dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel listener clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as the
     * "GettingTrackInfo" parcelable and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last stream for which StreamInfoCallback.onError reported a bad or missing page;
     * isNewBadHtml compares against it to skip a second query of that same stream.
     */
    volatile String lastBad7Html;

    /**
     * Ringtone request kept across permission dialogs and the system settings screen: the context
     * menu group (1, 2 or 3) and the track index, both -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a fast series of mode toggles replaces one toast's text instead of
     * stacking toasts.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved as
     * "StatusText" so onCreate can restore the title before the service binds.
     */
    private String trackTitleText;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193289_activity_title);
    }

    /**
     * Refresh action item, kept only when needRefreshAction was true at menu creation; null means
     * progress requests cannot be shown yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; also survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;

    /**
     * Both mode keys live in the preference file returned by getPrefs and store enum names, read
     * back with valueOf.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Whether the track resource arrays describe a playlist that must be expanded; when true the
     * playlist goes through the manager's load, expand and save, otherwise it is built directly in
     * onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Activity's playlist; replaced by the manager's result in PlaylistManagerReceiver and by the
     * service's own list in onServiceConnected when isSamePlaylist holds.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingDownload;

    // Android activity lifecycle
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is expected to call setContentLayout during this call, since the views
        // looked up below come from audio_main.
        super.onCreate(savedInstanceState);

        // Fetched before anything else so the receivers registered in onStart have a manager to
        // use.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193289_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID as inflated id the
        // inflated root keeps the id given in its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields here and looked up again lazily in updatePlayPauseButtons,
        // so either order of calls finds them.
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
        // Each transport control is optional; a layout without one simply gets no listener for it.
        ImageButton btn_prev = (ImageButton) findViewById(R.id.prev);
        if (btn_prev != null) {
            btn_prev.setOnClickListener(this);
        }
        ImageButton btn_next = (ImageButton) findViewById(R.id.next);
        if (btn_next != null) {
            btn_next.setOnClickListener(this);
        }
        ImageButton btn_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn_shuffle != null) {
            btn_shuffle.setOnClickListener(this);
        }
        ImageButton btn_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn_repeat != null) {
            btn_repeat.setOnClickListener(this);
        }

        // Unlike the controls, the recycler is used without a null check, so audio_main must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info dialog was showing or a fetch was in progress at save time; it
        // chooses the playlist max age below.
        boolean getTrackInfo;
        if (savedInstanceState != null) {
            getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A non-null restored item means a fetch was interrupted, which counts as showing
            // track info for the max age choice.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Showing the saved title right away avoids an empty title until the service connects
            // and updateControls runs.
            trackTitleText = savedInstanceState.getString("StatusText");
            if (trackTitleText != null) {
                setTrackTitle(trackTitleText);
            }
            // Restored refresh flags let onCreateOptionsMenu rebuild the refresh action and
            // restart its progress after recreation.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Saved state wins over the intent, so after a rotation the saved value is used; once
            // the track has been auto played that value is -1 and the track is not started a
            // second time.
            autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio193289_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193289_track_types, R.array.Audio193289_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS; a recreation while the
                // info dialog was open or a fetch was pending passes 0 instead.
                long maxAgeMillis = (!showingTrackInfo && !getTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable branch: the playlist is built synchronously from the four
                // resource arrays and shown at once, with the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Name, modes and id must match those used in expandPlaylist, so both
                // builds describe the same playlist.
                builder.name = "Audio193289/playlist_36";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio193289_track_files,
                        R.array.Audio193289_track_titles,
                        R.array.Audio193289_track_descriptions,
                        R.array.Audio193289_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id, shared with expandPlaylist so isSamePlaylist
                // comparisons match across both builds.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a recreation these flags were restored from the bundle above; only a fresh start
            // needs them computed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio193289_track_types, R.array.Audio193289_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Expanding, not merely loading, is shown as refresh progress; if the menu is not
            // built yet, startRefreshProgress defers it through progressActive.
            if (Audio193289_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read once here; a missing display leaves displayRotation at -1.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Answers through the static adPolicy with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The banner is loaded again after the base class loads its ads, into the same contentAdLayout
     * used in onCreate.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background of -1 leaves the controls bar unchanged; the text color is passed on, and -1
     * there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem checkItem = submenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkItem = submenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean needRefreshAction;
    private boolean shareAllowed = true;

    /**
     * Share and refresh entries are kept or removed from the inflated menu depending on
     * showShareAction and needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; if progress was requested before
        // this point, it is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the base class's createOptionsMenu with the same inflater, so that method can
        // add its own entries to this menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // Share text comes from the service when it has a prepared track, otherwise from the
        // playlist's current item, otherwise from a track label. Example: service text "T" and a
        // shareable URI "U" give listening_to("T") + " U".
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not worth sharing, so it is skipped and only the
                // URI, if any, is used.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        // The stop request is sent as a service intent with the service's own stop action rather
        // than a direct method call.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        // The list position is saved first so restoreListPosition puts the user back at the same
        // row when the expanded playlist arrives.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio193289_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio193289");
            Analytics.logDetail("Audio", "Refresh", null);
            handled = true;
            break;
        // Shuffle entries leave handled false, so the result of this method then comes from the
        // base class.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Repeat entries act only when a playlist exists; otherwise the selection falls through to
        // the base class.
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
        // This entry only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Two managed dialogs: 3 is the indeterminate progress shown while track info is fetched, 2 is
     * the track info itself. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes dialog 3, so the next
            // showDialog(3) creates a fresh one and prepares a new fetch.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        case 2:
            // Inflated with no parent because the dialog's view is attached by the AlertDialog,
            // and kept in trackInfoView for onPrepareDialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both OK and cancel clear showingTrackInfo so the dialog is not treated as
                    // open on the next save or prepare.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Preparing dialog 3 starts the fetch for pendingTrackInfoItem, so each showDialog(3) starts
     * one fetch; preparing dialog 2 copies the trackInfo fields into its views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 3:
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried for stream details unless this URI is the last one that
                // failed, in which case the dialog opens with empty metadata instead.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoCallback listener = new StreamInfoCallback(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    FileInfoCallback listener = new FileInfoCallback(this, item);
                    // Asset tracks are read through a file descriptor; other tracks are read by
                    // URI with FileInfoTask. Both report to FileInfoCallback.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileLoc = item.uri;

                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the URI as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileLoc = folder + "/" + fileLoc;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(fileLoc);
                            assetInfoTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                // A missing item cannot be fetched; the posted runnable closes the progress dialog
                // and shows an error toast.
                if (handler != null) {
                    handler.post(new NullItemRunnable(this));
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        case 2:
            // Only fills the view while the dialog is meant to be open and its view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, divider line and text together when the value is non-empty, and
                // hides all three otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable so it runs after the new
                        // text has been laid out; scrolling now would be clamped to the old
                        // content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Only expandable playlists are refreshed: status EXPANDED triggers a new expansion, SAVED a
     * load with a one day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio193289_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything onCreate reads back is stored here under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The current value is stored, so an already consumed auto play track is saved as -1.
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, and only while the dialog
        // is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", trackTitleText);
    }

    /**
     * Binds both services at most once per start; bindRequested blocks a second bind while the
     * first connection is still pending.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent names the START action with player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and removed in onStop, so broadcasts only reach a started
        // activity.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsarix.bible.luther.Audio193289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solsarix.bible.luther.Audio193289.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs with whatever service reference is present; onServiceConnected calls it again once
        // the connection arrives.
        updateControls();
    }

    /**
     * Stops progress updates, unbinds, unregisters and saves; view fields are nulled so they are
     * looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && (!Audio193289_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindService was called whenever bindRequested is true, even if the connection never
        // arrived, so the unbind pairs with that call.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // The cache service was bound in the same step as the audio service, so bindRequested also
        // decides its unbind.
        if (cacheServiceBound || bindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        bindRequested = false;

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

        // Nulling seekBar ends the progressUpdater loop at its next run; trackTitleView being null
        // also makes updateControls refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are written on every pause, so restoreListPosition
        // has a recent value.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    // Timer tasks
    // ----------------------------------------------------------------------------------------------------------------

    private final Handler handler = new Handler();

    /**
     * Each tick flips the current time view between visible and invisible; started when playback
     * pauses and stopped through stopTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;
    /**
     * Reposts itself one second later while the service is playing, so it stops on pause or stop,
     * or when seekBar is null; a position of -1 leaves the time text at "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String current = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }

                    setCurrentTimeText(current);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the cached state of each playlist item in line with the files on disk and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground and onPostExecute dereference it
         * without a check.
         */
        Audio193289 activity;

        /**
         * Returns a Boolean telling whether any cache entry changed; the loop stops early once the
         * task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With caching turned off a downloaded file counts as missing, so every downloaded
                // entry is reset.
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With the service bound, the entries are also matched against the service's
                // current item and playback state.
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead, so
                    // no item of this list counts as the playing one.
                    AudioItem playlistCurrentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean isPlayingItem = item.isSameAs(playlistCurrentItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Downloaded flag set but file gone: the flag is cleared. State
                            // DOWNLOADED but flag not set: the flag is set if the file exists,
                            // else the state returns to NONE.
                            if (cacheItem.downloaded) {
                                boolean hasFile = keepCached && activity.hasCachedFile(cacheItem.fileName);
                                if (!hasFile) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = keepCached && activity.hasCachedFile(cacheItem.fileName);
                                if (hasFile) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when auto download is on, but only if
                            // they are downloadable and not live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || (!isPlayingItem))) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The item the service is on gets STREAMING, PLAYING or PAUSED to match
                        // the service; a stopped service leaves its state as is.
                        if (playlistIsPlaying && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flag and file existence are
                    // reconciled, with the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            boolean hasFile = keepCached && activity.hasCachedFile(cacheItem.fileName);
                            if (cacheItem.downloaded) {
                                if (hasFile) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (hasFile) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled, and only
         * if the recycler still has an adapter.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null or empty file name or without the cache service; otherwise the name is
     * resolved through getItemPath and checked on disk.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Sets the playlist cursor, then asks the service to play that index; nothing is sent if the
     * adapter has no item at that index or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        boolean acceptable = true;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            acceptable = false;
        }

        if (acceptable) {
            if (audioService != null) {
                // The service gets this activity's playlist before the play intent so TRACK_INDEX
                // refers to this list.
                audioService.setPlaylist(playlist);
                // Every hand-off of a playlist to the service in this class resets startPosition to
                // 0. The play paths also turn auto start off.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Nulling the title view makes updateControls look it up again and refresh the
                // title from the service.
                trackTitleView = null;

                // If the connection was lost, binding again lets onServiceConnected call
                // updateControls; otherwise the controls are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    // View onClick handler
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Play restarts from the playlist cursor, pause and stop go to the service, previous and
        // next move either the service or only the local cursor, and the two indicators cycle the
        // modes.
        if (view == null) {
            return;
        }

        int itemId = view.getId();

        if (itemId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist index 0 is requested.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getString(R.string.Audio193289_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio193289");
            }
        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (itemId == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track itself;
            // otherwise only the local cursor moves and the list is redrawn to show it.
            boolean isPlayingCurrentTrack = isPlayingCurrentPlaylist();
            if (isPlayingCurrentTrack) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (itemId == R.id.next) {
            boolean isPlayingCurrentTrack = isPlayingCurrentPlaylist();
            if (isPlayingCurrentTrack) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (itemId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other value is treated as
            // SHUFFLE and turns it off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                break;
            case SHUFFLE:
            default:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                break;
            }
        } else if (itemId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    // PlaylistAdapter.ContextMenuCreator methods
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses the track index as item id and the action as group id;
        // onContextItemSelected reads both back. Invalid indexes get no menu entries.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching setRingtone's refusal of type 1
            // without it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // PlaylistAdapter.ItemClickListener methods
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) { return; }
        playTrack(trackIndex);

        getEventName();
        getString(R.string.Audio193289_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193289");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids select the action and item ids carry the track index; -1 as item id has no
        // track and goes to the base class.
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Groups 1 to 3 first make sure system settings can be written, asking the user to grant
        // that first if not, then check storage permission before setting the sound.
        case 1: // Set sound as ringtone
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            handled = true;
            break;
        case 2: // Set sound as notification sound
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            handled = true;
            break;
        case 3: // Set sound as alarm sound
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            handled = true;
            break;
        case 4: // Share
            if (shareAllowed) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        // An empty text falls back to the currentIndex label, as in the options
                        // menu share.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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
            handled = true;
            break;
        // Showing dialog 3 is what starts the fetch, since onPrepareDialog reads
        // pendingTrackInfoItem.
        case 6: // Show track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            handled = true;
            break;
        case 13: // Cancel download
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            handled = true;
            break;
        case 14: // Play
        case 15:
            playTrack(itemId);
            getEventName();
            getString(R.string.Audio193289_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193289");
            handled = true;
            break;
        // Only downloadable, non-live items are cached, through the bound service or a DOWNLOAD
        // intent with AUTOPLAY false.
        case 12: // Cache audio stream
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            handled = true;
            break;
        // Downloads the track and then plays it: a PendingIntent for the service's PLAY action is
        // handed to the cache service to fire when the download is done.
        case 11: // Download audio stream and play it
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                    // Each PendingIntent gets its own request code from RequestCodes.next, so one
                    // with an equal intent is not reused.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent notificationIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
                    notificationIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
                    notificationIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        notificationIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    notificationIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193289_PlaylistManager.getPrefix());
                    if (title != null && (!title.isEmpty())) {
                        notificationIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                    }

                    // A nested PendingIntent loads the saved playlist file, so the service can get
                    // this playlist back before playing the track.
                    Intent playlistIntent = Audio193289_PlaylistManager.createLoadIntent(this, "Audio193289_playlist.json");
                    int loadRequestCode = RequestCodes.next();
                    PendingIntent loadPlaylist = PendingIntent.getService(this, loadRequestCode, playlistIntent, 0);
                    notificationIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);

                    PendingIntent notification = PendingIntent.getService(this, requestCode, notificationIntent, 0);

                    if (notification != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, notification);
                        } else {
                            Intent cacheIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", notification);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getString(R.string.Audio193289_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio193289");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            handled = true;
            break;
        // Pause and stop act only when the service is on this playlist and the chosen row is the
        // current track.
        case 16: // Pause
            if (audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist != null && playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            handled = true;
            break;
        case 17: // Stop
            if (audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist != null && playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            handled = true;
            break;
        // For the current track the service seeks to 0 and the stored progress is reset; for other
        // tracks only the stored progress is reset, which needs the cache service.
        case 18: // Play from beginning
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean refresh = false;
                if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                    }
                    refresh = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                    refresh = true;
                }

                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            handled = true;
            break;
        // Deletes the cached file through the bound service or a DELETE intent.
        case 19: // Delete downloaded file
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            handled = true;
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The request code is the context menu group: 1 ringtone, 2 notification, and 3 maps to
     * ringtone type 4, which getRingtoneTypeName calls the alarm sound. Pending fields are cleared
     * after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write settings screen opened by
        // requestWriteSettingsPermission; if permission was granted the pending ringtone request
        // continues, else it is dropped.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Utility functions

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // Sets the mode on both playlists, updates the indicator, stores the mode and shows the
        // text as a toast unless it is null or empty; menu calls pass null, so they show no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist gets the same mode. It is reshuffled only when there is no
        // activity playlist or hasSameOrder fails against the one shuffled above.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference comes first; since a default name is supplied on read, the
        // fallbacks below are reached only if the preference file is null.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE gets the active color, SEQUENTIAL the inactive color and the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through setRepeatMode, while the activity's playlist field is set
     * directly, then the indicator, preference and toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told apart
     * by the inactive or active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Private preference file holding the shuffle and repeat keys; the list position uses
     * getPreferences, a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name does not match a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String stringValue = preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stringValue);
        }

        return mode;
    }

    /**
     * Same pattern as loadRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String stringValue = preferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stringValue);
        }

        return mode;
    }

    /**
     * Example: with rows 4 to 9 on screen and row 4 cut off, 5 is stored; with no completely
     * visible row, 0. The player state and current track are stored beside it when a playlist
     * exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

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
     * Reads the row stored by saveListState, 0 if none, and scrolls the list to it.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Builds "Title (Artist, Album, Year)" and leaves out empty parts. With no artist, album "A"
     * and year "1999", the result is "Title (A, 1999)". Without a title, only the URI is used. The
     * result is wrapped in listening_to unless it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                text = trackTitle;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }

                    text += ")";
                }

                // A shareable URL is appended after the parenthesis, separated by one space.
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item != null) {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Empty text stays empty so callers can choose their own fallback.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : text;

        return text;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for type 1; the first failing check shows its own toast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != 1) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type, and reports back through the broadcasts SetRingtoneReceiver
                            // listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch (type) {
        case 1:
            nameResId = R.string.ringtone;
            break;
        case 2:
            nameResId = R.string.notification_sound;
            break;
        case 4:
            nameResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Stores the request before asking, so onActivityResult can continue it; OK opens the write
     * settings screen for this package with request code 50, while cancel or the negative button
     * drop the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the request, then either asks for storage permission, showing a rationale dialog
     * first when Android suggests one, or sets the sound at once if already granted.
     */
    private void checkPermissionAndSetRingtone(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending type doubles as the request code, which
                            // onRequestPermissionsResult maps back to a ringtone type.
                            ActivityCompat.requestPermissions(Audio193289.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Group 3 becomes ringtone type 4, as in onRequestPermissionsResult.
            switch (type) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Example: with lastBad7Html "u1", "u2" gives true and "u1" false; a null URI gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist passes
     * isSamePlaylist against this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up each time; without it nothing is updated. When the service plays
     * this playlist the controls follow the service, otherwise they are reset to the idle state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingCurrentTrack = isPlayingCurrentPlaylist();
            if (audioService != null && isPlayingCurrentTrack) {
                seekBar.setEnabled(true);

                // Before the service is prepared no duration is known, so the bar stays at 0.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is only replaced when missing or showing the no_track placeholder,
                    // so text set by broadcasts is kept.
                    if (trackTitleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();
                    String text = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);

                    duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);

                    // Starts the once-per-second updater; posting it from here and from the
                    // Playing broadcast can queue more than one run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call; it seeks only for user drags, and only
                // while the service is still on this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar_, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isPlayingCurrentTrack_ = isPlayingCurrentPlaylist();
                                if (isPlayingCurrentTrack_) {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.format(progress);
                                setCurrentTimeText(time);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar_) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar_) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Idle state: bar disabled, times zeroed, placeholder title, no blinking, and the
                // list redrawn to drop any playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored first so onSaveInstanceState keeps it even when the view cannot be found.
     */
    private void setTrackTitle(String text) {
        trackTitleText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Leaves the time visible after stopping, since the blinker may have hidden it mid-cycle;
     * nothing happens before the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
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
     * Exactly one of the two buttons is visible: pause only while playing this playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hasTrack = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist loaded) {
        // Without a service or a loaded playlist, nothing is done.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist is equal to the activity's, the index is left alone
                // and only the playback state is copied. Otherwise the loaded list must pass
                // isSamePlaylist against the service's list, or the service is left untouched.
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // If the service's index does not point at the item it is playing, the loaded
                    // list is searched for that item, first by item and then by URI. Example: the
                    // service plays X and the loaded list has X at 5, so index 5 is set.
                    int startingIndex = current.getCurrentIndex();
                    if (startingIndex == -1 || !AudioItem.areSame(current.getItem(startingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            startingIndex = loaded.indexOf(currentItem);
                            if (startingIndex == -1) {
                                startingIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            startingIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(startingIndex)) {
                        loaded.setCurrentIndex(startingIndex);
                    }
                }
                // The service's playback state is copied so the list shows the right marks.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * All handlers run on the main thread via the local broadcast manager and replace the playlist
     * only when the manager has one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsarix.bible.luther.Audio193289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean assignToService = true;
                // Decided before the playlist is replaced: the list goes to the service if it has
                // none, or has one that matches the old activity playlist.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    assignToService = false;
                }

                // The stored modes are read before the swap and applied to the loaded list, so a
                // loaded file does not override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio193289_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again straight away.
                    savePlaylist();

                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // A paused service on this playlist makes the time blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.solsarix.bible.luther.Audio193289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.solsarix.bible.luther.Audio193289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, minus the save, since the expand request
                // already asks for SAVE_AFTER_EXPANDING; the refresh progress ends here.
                boolean assignToService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    assignToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio193289_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.solsarix.bible.luther.Audio193289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solsarix.bible.luther.Audio193289.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING stops the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and swaps the playlist afterwards, restores the scroll
     * position, and then handles any pending auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193289);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto play starts only when the service is stopped, or paused on another playlist, so
            // ongoing playback is not cut off. autoPlayTrack is consumed even when nothing is
            // played.
            if (autoPlayTrack >= 0) {
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!sameAs))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!sameAs))) {
                    playTrack(0);
                }
            } else {
                // Neither auto play request is set, so the pending flag is left as is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets an empty playlist with the same name, id and modes as the direct build as the manager's
     * current playlist, then asks the manager to fill it from the four resource arrays and save
     * the result.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.solsarix.bible.luther.Audio193289.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193289_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193289/playlist_36";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist expandingPlaylist = builder.build();

        Audio193289_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193289_track_files);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193289_track_titles);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193289_track_descriptions);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193289_track_types);
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193289_playlist.json");
        expandIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * maxAge is passed on as MAX_AGE_MILLISECS; onCreate passes either a day or 0, onRestart a
     * day.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.solsarix.bible.luther.Audio193289.PlaylistManager.action.LOAD", null, this, Audio193289_PlaylistManager.class);
        loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193289_playlist.json");
        loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The manager's current playlist is set before the intent is sent, so the save writes this
     * activity's list.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.solsarix.bible.luther.Audio193289.PlaylistManager.action.SAVE", null, this, Audio193289_PlaylistManager.class);
        saveIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193289_playlist.json");
        Audio193289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * With the item present progress is shown and the flag cleared; without it, the flag is set so
     * onCreateOptionsMenu starts progress later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressActive = !(refreshMenuItem != null);
    }

    /**
     * Clears the deferred flag too, so a menu created later does not start progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Receives stream query results for one item; errors only record the URI, metadata is passed
     * to showTrackInfo.
     */
    private class StreamInfoCallback implements MediaCallbacks.Listener {
        StreamInfoCallback(Audio193289 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onError(String streamUrl, final int code) {
            // Remembered so this stream is not queried again until a different stream fails. The
            // item is then shown without stream details through onMetadata.
            if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
                activity.lastBad7Html = item.uri;
            }
        }

        /**
         * Every result, empty or not, reaches showTrackInfo, which posts the dialog switch to the
         * main thread.
         */
        public void onMetadata(TrackMetadata2 metadata) {
            activity.showTrackInfo(item, metadata);
        }

        private Audio193289 activity;
        private AudioItem item;
    }

    /**
     * Receives tag data from AssetInfoTask or FileInfoTask for one item.
     */
    private class FileInfoCallback implements MetadataCallback {
        FileInfoCallback(Audio193289 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onMetadataLoaded(TrackMetadata metadata) {
            // Runs on the UI thread. The title tag wins over the item's title; the sections of
            // tags the file lacks stay hidden.
            Audio193289 activity = this.activity;
            activity.trackInfoTask = null;
            activity.trackInfoTitle = (metadata != null && metadata.title != null ? metadata.title : item.title);
            // Null metadata leaves album, artist and year empty, so their sections stay hidden.
            activity.trackInfoAlbum = (metadata != null ? metadata.album : "");
            activity.trackInfoArtist = (metadata != null ? metadata.artist : "");
            activity.trackInfoYear = (metadata != null ? metadata.year : "");
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // Dialog 3 is removed before dialog 2 opens, so a later info request builds a fresh
            // progress dialog.
            activity.removeDialog(3);
            activity.showDialog(2);
            activity.pendingTrackInfoItem = null;

            Analytics.trackEvent("Audio", "Show Track Info", "File (ID3)");
        }

        private Audio193289 activity;
        private AudioItem item;
    }

    /**
     * Posted from onPrepareDialog, so dialog 3 is removed only after the prepare call has
     * finished.
     */
    private static class ShowErrorRunnable implements Runnable {
        ShowErrorRunnable(Audio193289 activity, AudioItem item) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

        private Audio193289 activity;
    }

    /**
     * Same effect as ShowErrorRunnable, used when no item was pending.
     */
    private static class NullItemRunnable implements Runnable {
        NullItemRunnable(Audio193289 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

        private Audio193289 activity;
    }

    /**
     * Clears the fetch state at once, then switches from dialog 3 to dialog 2 in a posted
     * runnable.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // Stream details are shown only for real metadata. Example: item "R" with song
                    // "S" gives the title "R", two line breaks, then "S"; a non-zero status reads
                    // online.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int statusResId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(statusResId);
                        shoutcastText = status + separator
                                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                    + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the URI differs from the last failed
                    // stream.
                    String howShown = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logDetail("Audio", "Show Track Info", howShown);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Keeps the service, refreshes the controls, then settles which playlist both sides use and
     * handles a pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef is dereferenced here; a null result leaves audioService
            // null, and the checks below then skip the playlist steps.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If the service already has a non-empty list that matches, the activity adopts the
            // service's list so both share order and state; if the service has none or an empty
            // one, it gets the activity's list.
            if (playlist != null && audioService != null) {
                Playlist savedState = audioService.getPlaylist();
                if (savedState != null && savedState.size() != 0) {
                    if (playlist.isSamePlaylist(savedState)) {
                        playlist = savedState;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedState);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // As in refreshPlaylistView, the intent's track plays only when the service is
                // stopped, or paused on another playlist.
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

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file "audio_cache.dat" is selected first, then "Audio193289_cache.dat" is
            // merged into it and deleted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193289_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The pending download is dropped with the connection.
            cacheServiceBound = false;
            pendingDownload = null;
        }
    };

    private int displayRotation = -1;
    /**
     * Set when bindService is called and cleared in onStop; keeps onStart from binding twice.
     */
    private boolean bindRequested = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean serviceBound = false;
    /**
     * These flags gate which context menu entries onCreateItemContextMenu adds; with false, the
     * matching entry is not offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean showShareAction = true;

    /**
     * Replaced by applyThemeColors from the toolbar theme or from applyColors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * -1 means take the text color from the toolbar theme; without a toolbar theme activeColor
     * keeps its value. The inactive color is derived from the active one, and shuffle and repeat
     * start in it until their indicators are updated.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themed = ThemeUtils.getThemedContext(this, theme);
                color = ThemeUtils.getTextColor(themed);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, theme);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarTheme, activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so another playlist's
     * playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the STATE extra is missing or names
                // no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                // Preparing: shows the new title and the pause button, and resets the bar and
                // time.
                case Preparing:
                    if (audioService != null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped: resets bar and time, shows play and clears a real title, leaving the
                // no_track placeholder as is.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if (trackTitleText != null && (!trackTitleText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing: updateControls restarts the progress updater and reads the duration.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // Paused: the play button returns and the time starts blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;
                default:
                    break;
                }

                // The list is redrawn after each state change so row marks follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; while stopped with a real title already shown, the
                // title is blanked instead of replaced.
                String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
                String nowPlayingTrackTitle = null;
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingTrackTitle = getString(R.string.no_track);
                } else if (!(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && trackTitleText != null && (!trackTitleText.equals(getString(R.string.no_track))))) {
                    nowPlayingTrackTitle = nowPlayingText;
                } else {
                    nowPlayingTrackTitle = "";
                }
                setTrackTitle(nowPlayingTrackTitle);
            } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
