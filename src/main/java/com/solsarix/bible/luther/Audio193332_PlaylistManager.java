/*
 * IntentService that loads, expands and saves playlists on its single worker thread and reports
 * each outcome as a local broadcast. Every stage is written as a PlaylistStatus both to a field
 * and to private SharedPreferences, so the static helpers can report progress to other components.
 * A load reads a saved playlist through Playlist.PlaylistLoader, rejects it if it is older than
 * the requested max age and stores it in the static loadedPlaylist. An expand needs that stored
 * playlist, from a load or from setLoadedPlaylist, and builds a new one from four string-array
 * resources with Playlist.PlaylistBuilder, then may save it. Cancel intents act in onStartCommand
 * on the main thread, without waiting behind queued work.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Audio193332_PlaylistManager extends IntentService {

    // IntentService Intent Action
    private static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193332.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193332.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193332.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193332.PlaylistManager.action.CANCEL";

    // IntentService Intent Extras
    private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras hold string-array resource IDs. A missing extra reads as 0 and is passed
     * on unchanged to getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is non-null and non-empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast Intent Extra
    private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status is kept under this preferences file so readStatus works from any Context, without a
     * reference to the running service.
     */
    private static final String PREFS_NAME = "com.solsarix.bible.luther.Audio193332.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    // Broadcast Intent Action
    private final static String ACTION_LOADED =
            "com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String ACTION_NOT_LOADED =
            "com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_SAVED =
            "com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ACTION_EXPANDED =
            "com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_ERROR =
            "com.solsarix.bible.luther.Audio193332.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it is shared by service instances in the same process. It is set by the loaded
     * and expanded broadcasts and by setLoadedPlaylist, and read by the expand and save actions.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned on the worker thread and cancelled from onStartCommand or onDestroy on the main
     * thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Passing 0 as the max age means a load started through this intent accepts a saved playlist
     * of any age. An intent without the extra defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent taskIntent = new Intent(ACTION_LOAD, null, context, Audio193332_PlaylistManager.class);
        taskIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 = don't check max age
        taskIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return taskIntent;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that is not a constant of
     * PlaylistStatus makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String name = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * Matches the prefix of the action strings and PREFS_NAME.
     */
    public static String getExtraPrefix() {
        return "com.solsarix.bible.luther.Audio193332.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later expand or save works on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio193332_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * The name passed to super names the worker thread.
     */
    public Audio193332_PlaylistManager() {
        super("Audio193332_PlaylistManager");
    }

    /**
     * Replaced on each load and each save. The main thread cancels it by writing its state
     * directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent and never cleared. It stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an IOException.
     * Only a successful read sets FRESH and notifies AudioService. A cancelled load sets no
     * status, so it stays LOADING; a failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load() so the age is measured from when loading
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading cancelled or failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a max age of one day (86,400,000 ms), a file stamped
                    // 90,000,000 ms before now gives age > max, so the status is STALE and null is
                    // returned. A negative age, from a timestamp in the future, is also treated as
                    // stale.
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis > 0
                        && (age < 0L || age > maxAgeMillis)) {
                        // Playlist is out of date
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load from the saved file
                        result = loader.getPlaylist(this);
                        // FRESH is set only after getPlaylist() returns. An IOException from it ends
                        // as ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to the error lines at the
        // end. On success the method returns early, so those lines run only on failure.
        if (playlist == null
            || filename == null
            || "".equals(filename)) {
        } else {
            // SAVING is also set here, not only by ACTION_SAVE. A save after expanding therefore
            // shows as SAVING, and onDestroy leaves that loader running.
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved, so cancel and onDestroy act on
            // this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the worker thread. Once this returns, readStatus in another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                prefsEdit.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra carries the current field, so callers set the status before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field. They report the last status written,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast method uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted. A pending or running load is cancelled by setting its
        // state directly.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first, so isLoadingOrExpanding returns true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age: one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist also replaces the loader field that the check below inspects.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading returns. A cancelled load leaves
                    // the status at LOADING, and it becomes CANCELLED_LOADING here. An expander
                    // cancelled by an earlier expand also counts.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The broadcast carries the status set by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works only on the playlist already held in loadedPlaylist. Without
                // one, the status becomes ERROR_EXPANDING.
                Playlist loaded = getLoadedPlaylist();
                if (loaded != null) {
                    Playlist playlist = null;
                    String playlistId = loaded.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename disables saving after expanding.
                    boolean saveAfterExpanding = filename == null || ""
                            .equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before building starts ends the expand at once, with no
                    // build and no save.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded == null) {
                        // Nothing to do
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            // Nothing to do
                        } else {
                            // The builder takes only the id and name of the loaded playlist. Its
                            // tracks come from the resource arrays below.
                            expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name);
                            if (expander == null) {
                            } else {
                                // Each ID must name a string-array resource. Otherwise
                                // getStringArray throws Resources.NotFoundException.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build is noticed only after build
                    // returns.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService and listeners get the expanded playlist before any save. A
                        // failed save therefore does not undo the expand, and the status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds now, which may be the result of the last
                // load or expand.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may still be busy with an earlier intent,
        // so the cancel takes effect at once instead of waiting in the queue.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() leads to onDestroy, which also cancels the loader and expander unless a
            // save is in progress.
            stopSelf();
        }
        // super still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist == null) {
            // Nothing
        } else {
            Intent intent = new Intent();
            intent.setAction(ACTION_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Storing the playlist here lets a later expand or save use it.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            // Nothing
        } else {
            Intent intent = new Intent();
            intent.setAction(ACTION_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes the
            // expanded tracks.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
