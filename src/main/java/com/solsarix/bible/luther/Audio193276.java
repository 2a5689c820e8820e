/*
 * Shows one fixed list of audio tracks, defined by resource arrays, with play, pause, previous,
 * next, shuffle, repeat and seek controls, and hands playback to a bound AudioService. The
 * playlist is either built from the arrays directly or, when expandable, obtained from
 * Audio193276_PlaylistManager through LOAD, EXPAND and SAVE intents that are answered by local
 * broadcasts. Service state reaches the controls through the connection callback, a broadcast
 * receiver and a one-second poller, and it applies only while the service holds this playlist. A
 * second binding to AudioCacheService serves the cache items of the track context menu, and
 * permission steps lead to SetRingtoneService.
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
 * Acts as click listener for the control buttons and as the adapter's item-click and context-menu
 * callback. List rows and buttons therefore route into the same playTrack and
 * onContextItemSelected paths.
 */
public class Audio193276 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

    /**
     * Managed dialog ids for showDialog. Showing the progress dialog is what starts a metadata
     * lookup, because onPrepareDialog launches the task there. The lookup's result then shows the
     * info dialog.
     */
    static final int CONFIRM_DIALOG_TRACK_INFO = 2;
    static final int PROGRESS_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle key for the text last written to the track-title view. A recreated activity uses it
     * to show the same status before the service reconnects.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Bundle keys for whether the refresh action belongs in the menu and whether the playlist
     * comes from the manager. Both are restored, so a recreated activity does not recompute them
     * while the manager is still loading.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Context-menu group ids name the action. The item id of each entry is the list position,
     * which onContextItemSelected reads back with getItemId. The cache and transport groups are
     * dispatched in that method's inner switch.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARING = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_TO_START = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    // Permission request codes; they are not the RingtoneManager sound types
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    // Maximum age of a saved playlist: one day
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean firstRun = true;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. Its value
     * sits apart from the REQUEST_SET_* codes used for the storage permission.
     */
    private static final int REQUEST_RINGTONE_WRITE_SETTINGS = 50;

    /**
     * Static, so it is shared by all instances of this activity. shouldShowAds passes it the key
     * "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Passed to TrackLabels.getLabel to build fallback share text when neither the service nor the
     * playlist yields any.
     */
    int selectedPosition = -1;

    /**
     * Set by applyColors only when a color other than -1 is given.
     */
    private int listBackgroundColor;

    /**
     * Last text given to setTrackTitle. Broadcast handlers compare it with the no_track string to
     * decide whether to blank or keep the title, and it is saved in the bundle.
     */
    private String statusText;

    /**
     * Service instance taken from the binder in onServiceConnected. A non-null value does not by
     * itself mean the binding is live, since onServiceDisconnected clears only serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice. onStop unbinds when this flag or serviceBound is set, and then clears it.
     */
    private boolean bindRequested;

    /**
     * Cache service from the second binding; null until cacheConnection connects. While it is
     * null, the download and delete actions fall back to intents addressed to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop; PlaylistCacheTask describes what one run reconciles.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Created and registered with localBroadcastManager in onStart, then unregistered and nulled
     * in onStop, so a null field means not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated by onCreateDialog for the track-info dialog. onPrepareDialog reuses it to fill the
     * fields, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until OK or cancel. It is saved in the bundle
     * so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being looked up. It is set before the progress dialog is shown, read
     * in onPrepareDialog, and cleared when the lookup ends or is cancelled. It is parcelled into
     * the bundle so a lookup in progress restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, a StreamInfoTask, AssetInfoTask or FileInfoTask. It is cancelled from
     * the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose status-page lookup last failed with ERROR_BAD_PAGE or ERROR_NO_PAGE;
     * isNewHtml compares against it so that URL is not queried again. It is volatile so a write
     * from the task's error callback is seen by later reads.
     */
    volatile String lastBad7Html;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * reapplied in onPrepareDialog and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;

    /**
     * Snapshot of the dialog's text, filled before showDialog and read in onPrepareDialog. A null
     * or empty field hides its section, and the title falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;


    /**
     * List position to start once both the service and the playlist exist; -1 means none. It comes
     * from the launching intent's AutoPlayTrack extra or, after recreation, from the saved bundle.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * When set and no auto-play track is pending, track 0 starts once the service and playlist are
     * ready. onCreate clears it.
     */
    private boolean needsListRefresh;
    /**
     * Whether the playlist comes through Audio193276_PlaylistManager rather than being built in
     * onCreate. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Refresh action from the options menu, kept so its action view can be expanded and collapsed
     * as a progress indicator. It is null before the menu is created or when the action was
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a progress request made before refreshMenuItem existed. onCreateOptionsMenu honours
     * it, and it is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The list's playlist. It may be replaced by the service's own instance on connection, or by
     * the manager's after a load or expansion. Index and mode changes land on whichever object the
     * adapter and service share at that moment.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask loadingTask;

    /**
     * Controls cached after the first findViewById. seekBar and trackTitleView are nulled in
     * onStop so the next refresh looks the views up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Gate the matching context-menu entries and their handlers. The ringtone entry also needs a
     * phone radio.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareInContextMenu = true;
    private boolean showShareAction = true;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the text of the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. applyThemeColors replaces both during setup, either
     * from the theme or from the color passed to applyColors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Visibility the blink runnable applies next to the current-time label; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run there. It moves
     * metadata results onto the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Hook from AndromoActivity. A background of -1 keeps the current list color, and the active
     * color goes through applyThemeColors, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int listBackgroundColor, int activeColor) {

        if (listBackgroundColor != -1) {
            this.listBackgroundColor = listBackgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.listBackgroundColor);
            }
        }

        applyThemeColors(activeColor);
    }

    /**
     * Collapses the refresh action view and drops any deferred request, so a menu created later
     * does not start the progress again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh action view as a busy indicator. Before onCreateOptionsMenu has set
     * refreshMenuItem, the request is only recorded, and the menu starts the progress when it is
     * built.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * "Audio" lowercased with the suffix gives "audio_event".
     */
    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks Audio193276_PlaylistManager to rebuild the playlist from the track resource arrays and
     * save it to Audio193276_playlist.json. A template playlist is placed in the manager first,
     * carrying the name, automatic expansion, the current shuffle and repeat modes and the class
     * name as id. The finished list comes back with the PLAYLIST_EXPANDED broadcast, which swaps
     * it in and stops the progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193276.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193276_PlaylistManager.class);

        // Modes are read before the template is built, so the stored preferences carry into the
        // expanded list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio193276/playlist_28";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The template reaches the manager through its static holder rather than through the
        // intent.
        Audio193276_PlaylistManager.setCurrentPlaylist(builder.build());

        // The intent carries the resource ids of the four track arrays, not their contents.
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193276_track_files);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193276_track_titles);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193276_track_descriptions);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193276_track_types);

        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193276_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress stays visible until PLAYLIST_EXPANDED arrives or the ERROR broadcast reports
        // ERROR_EXPANDING; onStop collapses it as well.
        startRefreshProgress();
    }

    /**
     * Attaches the adapter on first use, and afterwards only swaps its playlist. It then restores
     * the saved scroll position. A pending auto-play track starts only when the service is
     * stopped, or is paused on a different playlist. Either way the request is used up and reset
     * to -1. Without a bound service or a playlist, pendingAutoPlayTrack and needsListRefresh are
     * kept, so onServiceConnected can act on them.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created with this activity as context-menu creator and click listener.
        // Later calls keep that adapter and only replace its data.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193276));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the listIndex preference written by saveListPosition, so
        // a reload or expansion returns to the row the user was at.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: if the service is stopped, the track plays. If it is paused on this
                // same playlist, it is left for the user to resume. If it is playing anything,
                // nothing happens.
                boolean shouldPlay = (audioService.isStopped() || (audioService.isPaused() && !isSame));

                if (shouldPlay) {
                    playTrack(pendingAutoPlayTrack);
                }

                // Reset even when nothing started, so the request cannot fire on a later reload.
                pendingAutoPlayTrack = -1;
            } else if (needsListRefresh) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean shouldPlay = (audioService.isStopped() || (audioService.isPaused() && !isSame));

                if (shouldPlay) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }

            needsListRefresh = false;
        }
    }


    /**
     * Applies the shuffle mode to the list's playlist and to the service's, redraws the indicator
     * and stores the mode under PLAYLIST_MODE. The message is toasted only when non-empty; menu
     * callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold the very same object as the list, or another copy.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle;

                // When the service's playlist already has the list's new order, it is left as it
                // is; otherwise it gets its own shuffle.
                if (playlist != null) {
                    shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    shouldShuffle = true;
                }

                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the list's playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE. A non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Private preference file for the shuffle and repeat modes. The list position goes to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when no preferences object is returned; otherwise it gives
     * the stored mode or OFF. The playlist and service fallbacks here therefore apply only in that
     * case.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Same order as getRepeatMode: the stored value (default SEQUENTIAL), then the playlist's
     * mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Enum.valueOf throws IllegalArgumentException if the stored string names no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * SEQUENTIAL and unknown modes get the shuffle icon in the inactive tint. SHUFFLE keeps the
     * current icon and takes the active tint. Nothing happens when the layout has no shuffle
     * indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        int color;

        if (shuffleIndicator != null) {
            switch (mode) {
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
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint and ALL_TRACKS the repeat icon in the active tint. SRC_IN makes the icon's shape take
     * the color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        int color;

        if (repeatIndicator != null) {
            switch (mode) {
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
     * True when the bound service holds this list's playlist, whatever its playback state; paused
     * and stopped count too. Receiver broadcasts and the play/pause buttons are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Puts the current playlist in the manager's static holder and asks the manager to save it to
     * Audio193276_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193276.PlaylistManager.action.SAVE", null, this, Audio193276_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193276_playlist.json");

        Audio193276_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the saved file, passing maxAge along; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes one day normally and 0 when a
     * track-info dialog is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.solsarix.bible.luther.Audio193276.PlaylistManager.action.LOAD", null, this, Audio193276_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193276_playlist.json");
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gives a freshly loaded or expanded playlist to the service while keeping its position.
     * Callers set the playlist field to listPlaylist first, so the identity check compares the
     * service with the new list. A service holding a different playlist is left alone. If it holds
     * the same one, the new list takes the index of the track the service is on and copies the
     * player state. A service with no playlist simply receives the list.
     */
    private void syncServicePlaylist(Playlist listPlaylist) {
        if (audioService != null && listPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(listPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Example: index 3 holds the current item, so 3 is reused.
                    // If the item moved in the rebuilt list, it is found by item and then by URI,
                    // say at 5. If neither search finds it, -1 fails isValidIndex and the new list
                    // keeps its own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = listPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = listPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (listPlaylist.isValidIndex(currentIndex)) {
                        listPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied whether or not the index was adjusted.
                listPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, which then receives this one,
            // starting from position 0.
            audioService.setPlaylist(listPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A cache entry counts as valid only when the cache service is bound and a file exists at its
     * item path. A null or empty name fails.
     */
    private boolean isCachedFileValid(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and reused.
     */
    private void showToast(String message) {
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
     * Builds the share text: the title, then any of artist, album and year in parentheses joined
     * by ", ". The URL follows after a space when hasShareableUrl holds. Example: title "T", album
     * "B", year "Y" and no artist give "T (B, Y)". Without a title, only the URL is used, with no
     * details. A non-empty result goes through the listening_to string.
     */
    private String buildListeningToText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // Example with a shareable URL u: "T (B, Y) u". Without a shareable URL, the URL
                // is left out even if the item has one.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The composed text fills the listening_to format string. An empty result is returned as
        // it is, so callers can put in their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Starts the track at index through the service. The list's playlist is moved to index first,
     * then handed to the service with start position 0 and auto-resume off, and a play intent
     * carries the index. Nothing is sent when the adapter has no item at that index or no service
     * is known yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter, so a row click works only once refreshPlaylistAdapter
        // has attached one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);

                startService(intent);

                // Dropping the cached view makes refreshPlaybackUi look it up again and rewrite
                // the title from the service.
                trackTitleView = null;

                // After onServiceDisconnected the service object is still known but unbound, so
                // the play intent is reused as a bind request. Once bound, onServiceConnected
                // refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. With no
     * service, or another playlist in the service, everything resets to 0:00 and no_track and the
     * list is redrawn. Otherwise the bar spans the track duration, the position is shown and the
     * poller is scheduled while playing. The seek listener is installed on each call, replacing
     * the previous one.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when the view was dropped, or the status is null or
                // no_track, so text set by a broadcast, such as an error, is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getCurrentPosition();
                // A position of -1 from the service means none is known, and the bar and label
                // fall back to zero.
                if (progress != -1)  {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                String totalTime;

                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                } else {
                    totalTime = "0:00";
                }

                setTotalTime(totalTime);

                if (audioService.isPlaying()) {
                    // progressUpdater reposts itself every second while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are acted on. setProgress calls from the poller and the
                    // broadcasts arrive with fromUser false.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The label is looked up on first use and cached. A layout without it makes this call do
     * nothing.
     */
    private void setCurrentTime(String timeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeStr);
        }
    }

    /**
     * Each tick of BlinkTimer flips the current-time label between visible and invisible. It is
     * started when the service is paused on this playlist.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the toggling and leaves the label visible, so stopping on an invisible tick does not
     * hide the time.
     */
    private void stopBlinking() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for null and for the URL whose lookup last failed; a false result skips the network
     * query.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Shows the info dialog for a live stream from its stream metadata. The task references are
     * cleared at once. The dialog work is posted to mainHandler so it runs on the UI thread,
     * whichever thread delivers the metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // TrackMetadata2.empty() is compared by reference and stands for no stream
                    // data; then only the item's title and description show.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "News" give "Radio", a blank
                            // line, then "News", using the platform line separator.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status reads as online.
                        String onlineStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcast = onlineStatus + lineSeparator
                                + currentListeners + lineSeparator
                                + peakListeners + lineSeparator
                                + maxListeners + lineSeparator
                                + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams carry no tag data here, so artist, album and year are emptied, which
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(CONFIRM_DIALOG_TRACK_INFO);

                    // The analytics label records whether this URL had not already failed its
                    // status lookup.
                    Analytics.logDetail("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Records the text as statusText even when the view is missing, so it is saved in the bundle
     * and compared by later broadcasts.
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

    /**
     * Shows pause while playing and play otherwise. A service playing another playlist counts as
     * not playing here, so this list offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs when a binding to AudioService connects. It refreshes the controls, restarts the blink
     * for a paused track, then reconciles playlists. A service with no tracks receives the list's
     * playlist, while a service already holding the same playlist is adopted, so list and service
     * share one object. A pending auto-play or refresh request is acted on last, then the mode
     * indicators are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Example: a fresh service with no tracks gets the list's playlist from its start,
                // without auto-resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here the list and adapter use the service's instance, so index changes
                    // made by the service appear in the list.
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (pendingAutoPlayTrack >= 0) {
                    // && binds tighter than ||: play when stopped, or when paused on another
                    // playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    needsListRefresh = false;
                } else if (needsListRefresh) {
                    // The refresh request starts track 0 with no check of the service's state.
                    playTrack(0);
                    needsListRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. Once connected, it is given audio_cache.dat through
     * selectCacheFile, then Audio193276_cache.dat through mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio193276_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // loadingTask is dropped along with the connection.
            loadingTask = null;
        }
    };

    /**
     * The active tint comes from the argument, or from the toolbar theme's text color when the
     * argument is -1. The inactive tint is the theme's secondary color for it; without a toolbar
     * theme it equals the active tint, and with -1 the active tint keeps its previous value.
     * Buttons, title and times take the active tint, while shuffle and repeat start inactive until
     * their indicators are updated.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.activeColor = activeColor;
        }

        inactiveColor = this.activeColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad gate is asked with the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position, and its
     * group names the action that onContextItemSelected decodes. An invalid position or missing
     * playlist gives an empty menu. A null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the feature flag and a phone radio; setAsSound checks the
        // radio again.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareInContextMenu) {
            menu.add(MENU_GROUP_SHARING, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventCategory();
        getString(R.string.Audio193276_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio193276");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Assumes a phone is present when no TelephonyManager is returned. Otherwise any phone type
     * except PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager sound type to its display name for the error toasts. Any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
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

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and a phone is present when the type is a ringtone.
     * Each failure shows a long toast and stops. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the sound type, and reports back with RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            // An invalid index leaves item null, which leads to the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            // A live stream cannot be set as a sound.
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // Ringtones need a phone radio; notification and alarm sounds do not.
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the music controls, wires the buttons and the list, restores dialog and menu state
     * from the bundle and reads the auto-play request. Then it obtains the playlist. If the
     * manager is idle, it either loads the saved expandable playlist or builds the list from the
     * resource arrays at once; if the manager is busy, the list arrives by broadcast later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio193276_activity_title);

        // The stub is inflated once with music_controls. setInflatedId(View.NO_ID) lets the
        // inflated root keep the id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in their fields; the other buttons only need their listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relayout of the list itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoRequested;

        // Restores the dialog snapshot and flags. A parcelled pendingTrackInfoItem means a lookup
        // was running, which also counts as a dialog request.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Null when nothing was saved, in which case the layout's own text stays.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The bundle wins over the launching intent, so recreation does not repeat an
            // auto-play already consumed. Once the request has been checked, the field is -1, and
            // that is the value onSaveInstanceState stores.
            pendingAutoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1));
            intent.getBooleanExtra("fromNotification", false);
        }

        needsListRefresh = false;

        // With the manager idle, an expandable playlist is loaded from its saved file, using
        // maxAge 0 instead of one day when a track-info dialog is being restored. A fixed playlist
        // is built here from the four resource arrays and attached at once.
        if (!Audio193276_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193276_track_types, R.array.Audio193276_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio193276/playlist_28";

                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio193276_track_files,
                        R.array.Audio193276_track_titles,
                        R.array.Audio193276_track_descriptions,
                        R.array.Audio193276_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist. On a fresh start
            // the flags are computed here; after recreation they came from the bundle. A running
            // expansion shows its progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio193276_track_types, R.array.Audio193276_track_files);
            }

            if (Audio193276_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(3);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation at creation time.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to take the active tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Pins the share action when it is enabled. The refresh action is kept only when
     * needRefreshAction is set, and its progress starts if a request came in before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries for the current modes each time the menu opens. Any shuffle mode
     * other than SEQUENTIAL checks the on entry, and repeat modes without their own entry check
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Refresh saves the scroll position before expanding, so
     * restoreListPosition brings the user back once the new list arrives. The repeat entries need
     * a playlist. The shuffle entries are reported unhandled, so the superclass also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventCategory();
                getString(R.string.Audio193276_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio193276");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // When the service is prepared, the share text comes from it: its now-playing text,
            // then the current item's URL if shareable. Otherwise the list's current item is
            // formatted, and if that is empty too, a track label fills the listening_to string.
            // Example: text "Song" and URL u give listening_to("Song") followed by a space and u.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningToText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, selectedPosition)) : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop goes to the service only when it is known; the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, and onPrepareDialog
     * fills them each time they are shown. The progress dialog is removed after each lookup rather
     * than dismissed, so the next showDialog creates it anew and prepares a fresh lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case CONFIRM_DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup task and forgets its
                // item; nothing happens when no task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Returns from the system write-settings screen. If settings can now be written and a request
     * is pending, the flow continues to the storage permission with the stored request code and
     * position. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_RINGTONE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For the info dialog, fills the views from the snapshot fields; for the progress dialog,
     * starts the metadata lookup for pendingTrackInfoItem. Each optional section shows its
     * heading, line and text only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case CONFIRM_DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; before layout the view has no height to scroll through.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks the lookup by item kind. A live stream has its status page queried unless that
            // URL failed before, an asset is read through an AssetFileDescriptor, and any other
            // item is read by URI through FileInfoTask. The task is stored so the dialog's cancel
            // listener and onDestroy can stop it.
            case PROGRESS_DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;

                    if (item.type.isLiveStream()) {
                        // A URL whose lookup failed before skips the query and shows only the
                        // title and description.
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            StreamInfoTask streamTask = new StreamInfoTask(new MediaCallbacks.Listener() {
                                @Override
                                public void onMetadata(TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String streamUrl, int code) {
                                    // A stream without a usable status page is not asked again.
                                    if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
                                        lastBad7Html = streamUrl;
                                    }
                                }
                            });
                            trackInfoTask = streamTask;

                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                        break;
                    }

                    pendingTrackInfoItem = item;

                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // Runs on the UI thread. The file's tags fill artist, album and year;
                            // without tags they stay empty.
                            removeDialog(PROGRESS_DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = (metadata != null ? metadata.artist : "");
                            trackInfoAlbum = (metadata != null ? metadata.album : "");
                            trackInfoYear = (metadata != null ? metadata.year : "");
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(CONFIRM_DIALOG_TRACK_INFO);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };

                    // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                    // folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            // openFd throws an IOException when the asset is missing or cannot be
                            // opened as a file descriptor, for example when it is stored
                            // compressed.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // A failed open still shows the dialog, with the item's title and
                            // description and no tags.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Any other item is looked up by its URI.
                    FileInfoTask fileTask = new FileInfoTask(callback);
                    trackInfoTask = fileTask;

                    fileTask.execute(new String[]{item.uri});
                } else {
                    // The removal is posted, so it runs after onPrepareDialog returns. The user is told
                    // there is no info.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio193276.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Answers the storage permission request. The request code is one of the REQUEST_SET_* codes
     * and is mapped here to the RingtoneManager type. On grant the stored track is set. Afterwards
     * the pending request is cleared whether the result was a grant, a refusal or an unknown code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty result array means the request was interrupted, and it counts as
                // refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what a recreated activity needs: the auto-play request, an in-progress lookup item,
     * the failed stream URL, the dialog snapshot with its scroll offset, the menu progress flags
     * and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", pendingAutoPlayTrack);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and the restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the player; it
     * returns true when any record changed, so onPostExecute redraws the list. Downloaded flags
     * are cleared when the file is gone or caching is off, and DOWNLOADED states become the flag
     * or NONE. With a service, queued items start downloading when auto-download is on, stale
     * PLAYING or STREAMING records become STOPPED, and the service's current track gets STREAMING,
     * PLAYING or PAUSED.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Activity whose playlist and services the pass reads; it has to be set before execute.
         */
        Audio193276 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changedAtLeastOne = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty()
                    // and isSamePlaylist is false, so the state update for the current track is
                    // skipped.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changedAtLeastOne = false;

                    // The loop checks isCancelled for each item, so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        boolean isSameTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.downloaded) {
                                // A downloaded record stays valid only while caching is on and its
                                // file exists.
                                boolean isValid = cacheEnabled && activity.isCachedFileValid(cacheItem.fileName);

                                if (!isValid) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changedAtLeastOne = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isValid = cacheEnabled && activity.isCachedFileValid(cacheItem.fileName);
                                if (isValid) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                changedAtLeastOne = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading only with auto-download on, and only
                            // when downloadable and not live.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record that is not the service's current
                                // track on this playlist is marked STOPPED.
                                if (!isSamePlaylist || !isSameTrack) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changedAtLeastOne = true;
                                }
                            }
                        }

                        // The service's current track takes its live state; a stopped service
                        // leaves the record untouched.
                        if (isSamePlaylist && isSameTrack) {
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.audioCacheService.setItemState(url, state);
                            changedAtLeastOne = true;
                        }
                    }
                } else {
                    // Without a service only download validity is reconciled. Items already valid,
                    // or with neither flag nor DOWNLOADED state, are skipped and do not count as
                    // changes.
                    int count = activity.playlist.size();
                    changedAtLeastOne = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.downloaded) {
                                boolean cacheItemIsValid = cacheEnabled && activity.isCachedFileValid(cacheItem.fileName);

                                if (!cacheItemIsValid) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheItemIsValid = cacheEnabled && activity.isCachedFileValid(cacheItem.fileName);

                                if (cacheItemIsValid) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            changedAtLeastOne = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changedAtLeastOne;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object changed) {
            // Redraws the list only when the pass was not cancelled and reported a change.
            if (!isCancelled() && (Boolean) changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Polls the service each second while it plays and moves the bar and label. It stops reposting
     * once playback stops, and does nothing once onStop has dropped seekBar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Listens for the two SetRingtoneService result actions between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the list's, keeps the
     * user's stored shuffle and repeat modes, is synced with the service and is attached to the
     * adapter. A failed load triggers an expansion, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist playlist;

            if ("com.solsarix.bible.luther.Audio193276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list's playlist is replaced, so it compares the service with
                // the old list. It is true when the service is bound and holds either no playlist
                // or the same one. It is false without a service, which keeps the hand-over below
                // away from a null service.
                boolean isSame = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio193276.this.playlist));

                // Modes are read before the swap, so the stored preferences override whatever the
                // loaded file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                playlist = Audio193276_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio193276.this.playlist = playlist;

                    Audio193276.this.playlist.repeatMode = repeatMode;
                    Audio193276.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio193276.this.playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back through the manager.
                    savePlaylist();

                    if (isSame) {
                        audioService.setPlaylist(Audio193276.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.solsarix.bible.luther.Audio193276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expansion, which also
                // saves it.
                expandPlaylist();
            } else if ("com.solsarix.bible.luther.Audio193276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison as for a load, again made against the old list.
                boolean isSame = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio193276.this.playlist));

                Playlist.RepeatMode rpt = getRepeatMode();
                Playlist.ShuffleMode shf = getShuffleMode();

                playlist = Audio193276_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio193276.this.playlist = playlist;
                    Audio193276.this.playlist.repeatMode = rpt;
                    Audio193276.this.playlist.shuffleMode = shf;

                    syncServicePlaylist(Audio193276.this.playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSame) {
                        audioService.setPlaylist(Audio193276.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is stopped even when the manager returns no playlist.
                stopRefreshProgress();
            } else if ("com.solsarix.bible.luther.Audio193276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solsarix.bible.luther.Audio193276.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service holds this
     * playlist, so playback of another list leaves these controls alone. State changes drive the
     * buttons, blink, bar and title and then redraw the list. Position, now-playing and error
     * broadcasts update the bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
                intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    // Stopped resets the bar and time. A track title is blanked, while no_track is
                    // left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button, with the time at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Playing runs the full refresh, which also schedules the poller.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
                // Applied only while a seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");

                // Empty incoming text becomes no_track. Example: with statusText "Song A" and the
                // service stopped, an incoming "Song B" is shown as empty; with statusText equal
                // to no_track, it is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
                // The error message takes the title slot; a missing message leaves the title
                // unchanged.
                String errorMsg = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio193276_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play resumes the list's playlist at its current index through
     * the service. Prev and next go through the service only while it holds this playlist;
     * otherwise they just move the list's cursor and redraw. Shuffle toggles, and repeat cycles
     * with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Play hands over the list's playlist first, so the service plays this list even if it
            // held another.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // A null playlist sends index 0.
            intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

            startService(intent);

            getEventCategory();
            getString(R.string.Audio193276_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio193276");
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);

        } else if (id == R.id.prev) {
            Intent intent;

            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            Intent intent;

            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moving the cursor without the service starts no playback.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();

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

    /**
     * Settings.System.canWrite exists from API 23; earlier versions report true here.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Pending request for the permission flow: the REQUEST_SET_* code, which is not a
     * RingtoneManager type, and the row position; -1 means none. Both are set when the flow starts
     * and cleared on completion, refusal or cancel.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of the set-as-sound flow. Without the storage permission, a rationale dialog
     * comes first when the system asks for one; then the permission is requested with the
     * REQUEST_SET_* code, and onRequestPermissionsResult continues. With the permission, the code
     * is mapped to a RingtoneManager type and setAsSound runs at once.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means not granted.
        if (permissionCheck != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is also the request code, so the result
                                        // handler knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio193276.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when settings cannot be written. After confirmation, the system write-settings
     * screen opens for this package, and onActivityResult resumes with the storage step. Declining
     * or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
                                startActivityForResult(intent, REQUEST_RINGTONE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Runs a context-menu action. The item id is the row position set in onCreateItemContextMenu,
     * and the group names the action. Position -1 and unknown groups go to the superclass;
     * everything else returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Showing the progress dialog starts the lookup in onPrepareDialog,
                            // which reads this item.
                            pendingTrackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Sound actions check write-settings first, then storage, then set the
                        // sound.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;

                case MENU_GROUP_SHARING:
                    if (shareInContextMenu) {
                        Intent intent = null;
                        String text;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                // An empty share text falls back to a track label.
                                text = buildListeningToText(item2);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedPosition));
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
                    break;

                default:
                    switch (item.getGroupId()) {
                        // Play via the cache: the file is downloaded first, and the service is
                        // started from a PendingIntent when the download completes. That intent
                        // carries the row, the playlist id, the manager prefix and a second
                        // PendingIntent that loads the saved playlist file. Only downloadable,
                        // non-live items qualify.
                        case MENU_GROUP_CACHE_PLAY:
                            if (playlist != null) {
                                final PendingIntent playIntent;
                                AudioItem audioItem = playlist.getItem(position);

                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    int requestCode;
                                    String title;

                                    // Each PendingIntent gets its own RequestCodes.next() code.
                                    // With flags 0, a matching earlier PendingIntent would
                                    // otherwise be returned with its old extras.
                                    requestCode = RequestCodes.next();
                                    Playlist current = playlist;
                                    title = audioItem.title;

                                    Intent playlistIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);

                                    playlistIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
                                    playlistIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

                                    if (current != null) {
                                        playlistIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", current.id);
                                    }

                                    playlistIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193276_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        playlistIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
                                    }

                                    Intent playlistServiceIntent = Audio193276_PlaylistManager.createLoadIntent(this, "Audio193276_playlist.json");
                                    playlistIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), playlistServiceIntent, 0));

                                    playIntent = PendingIntent.getService(this, requestCode, playlistIntent, 0);

                                    // Download file first
                                    if (playIntent != null) {
                                        // With the cache service bound, the download goes to it
                                        // directly; otherwise an intent with AUTOPLAY starts the
                                        // service.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false, true, playIntent);
                                        } else {
                                            Intent serviceIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                            serviceIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                            serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", playIntent);
                                            startService(serviceIntent);
                                        }

                                        getEventCategory();
                                        getString(R.string.Audio193276_activity_title);
                                        Analytics.trackEvent("Audio", "Play", "Audio193276");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;

                        // Play and resume share one path through playTrack.
                        case MENU_GROUP_PLAY:
                        case MENU_GROUP_RESUME:
                            playTrack(position);

                            getEventCategory();
                            getString(R.string.Audio193276_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio193276");
                            break;

                        case MENU_GROUP_PAUSE:
                            if (audioService != null && playlist != null) {
                                // Pause and stop act only while the service holds this playlist
                                // and the position is its current track.
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);

                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;

                        case MENU_GROUP_STOP:
                            if (audioService != null && playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);

                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;

                        // Reset to start. For the service's current track on this playlist, the
                        // service seeks to 0 and the stored progress is cleared. For any other row
                        // only the stored progress is cleared, which needs the cache service. The
                        // list is redrawn when either happened.
                        case MENU_GROUP_RESET_TO_START:
                            if (audioService != null && playlist != null) {
                                boolean refresh = false;

                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);

                                    if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                    }

                                    refresh = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                    refresh = true;
                                }

                                if (refresh) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        // Download without playback: the bound cache service starts it, or an
                        // intent with AUTOPLAY false is sent when it is not bound.
                        case MENU_GROUP_CACHE_DOWNLOAD:
                            if (playlist != null) {
                                final Intent intent;
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri);
                                    } else {
                                        intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                            break;

                        // Cancelling goes only to a bound cache service.
                        case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;

                        // Deleting goes to the bound cache service, or through a DELETE intent
                        // when it is not bound.
                        case MENU_GROUP_CACHE_DELETE:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteItem(audioItem.uri);
                                    } else {
                                        Intent intent;

                                        intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    }
                                }
                            }
                            break;

                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Binds AudioService and AudioCacheService once per start, registers the three local receivers
     * and refreshes the controls. The receivers exist only between onStart and onStop, so
     * broadcasts sent while stopped are missed, and the refresh here catches up.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound beside it, so downloads and deletions go to it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsarix.bible.luther.Audio193276.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsarix.bible.luther.Audio193276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsarix.bible.luther.Audio193276.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Returning from the background re-reads the manager's last status. EXPANDED expands again,
     * SAVED reloads the file with the one-day limit, and any other status leaves the playlist
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio193276_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds both services, unregisters the receivers and drops cached views. A bind still
     * pending is unbound too, because bindRequested alone triggers the unbind.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio193276_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        if (cacheServiceBound || bindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        bindRequested = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes the next refresh look the views up again, and it ends the progress
        // poller, which checks seekBar.
        trackTitleView = null;

        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels any metadata lookup and stops the blink timer before the activity goes away.
     * audioService is dropped so later callbacks see no service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Saving here means the scroll position survives leaving the screen and is restored on the
     * next adapter refresh.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences. When a playlist exists, its player state and current index are stored too.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences.Editor editor;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Scrolls to the row saved by saveListPosition, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

}
