/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records its progress through
 * setStatus, which keeps the status in a volatile field and also stores its name in private
 * SharedPreferences, so the static readStatus, isLoading, isExpanding and isSaving can query it
 * from any ContextWrapper. The loaded or expanded playlist is kept in the static lastPlaylist,
 * which expand and save requests read, so they fail with an error status while it is null. Results
 * reach clients as local broadcasts carrying the filename, playlist id or status name. A cancel
 * request is intercepted in onStartCommand on the main thread, which flags the worker and cancels
 * the loader or builder in flight.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and broadcasts the results to its clients.
 */
public class Audio193269_PlaylistManager extends IntentService {

    /* Playlist we're trying to load and/or build/modify. */
    private static Playlist lastPlaylist;
    /* Builds and modifies the last playlist. */
    private volatile Playlist.PlaylistBuilder expander;
    /* Loads and saves the last playlist. */
    private volatile Playlist.PlaylistLoader loader;
    /* To broadcast a status event to the service's clients. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * is never cleared, so once set, every later load or expand handled by this service instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL are requests this service handles,
     * while ACTION_PLAYLIST_* and ACTION_ERROR are the actions of its outgoing broadcasts; STATUS
     * is the preferences key under which writeStatus stores the status name.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            ACTION_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.PLAYLIST_SAVED",
            ACTION_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            ACTION_ERROR = "com.solsarix.bible.luther.Audio193269.PlaylistManager.broadcast.ERROR",
            ACTION_LOAD = "com.solsarix.bible.luther.Audio193269.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.solsarix.bible.luther.Audio193269.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.solsarix.bible.luther.Audio193269.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.solsarix.bible.luther.Audio193269.PlaylistManager.action.CANCEL",
            EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS",
            STATUS = "STATUS";
    /** Default maximum age of a playlist to load, in milliseconds (one day). */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio193269_PlaylistManager() {
        super("Audio193269_PlaylistManager");
    }

    /**
     * Create an intent bound to this class, doing nothing but loading a playlist.
     *
     * @param context Context in which to create the intent.
     * @param filename file path of the playlist to load.
     * @return Intent that, when started, loads a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio193269_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so the saved playlist is accepted
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the leading part shared by every ACTION_ string above; the EXTRA_ keys and STATUS do
     * not start with it.
     */
    public static String getActionPrefix() {
        return "com.solsarix.bible.luther.Audio193269.PlaylistManager.";
    }

    /**
     * Load a playlist from a file, if it exists and isn't too old.
     *
     * @param filename file path of playlist.
     * @param maxAgeMillis maximum age of a playlist that we'll use, in milliseconds.
     * @return Playlist loaded from file, or null if none was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The loader is kept in the field so onStartCommand and onDestroy can cancel the load in
        // progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before loading, so the age is measured from when the load started.
                long currentTimeMillis = System.currentTimeMillis();

                // Load playlist from where it was last saved.
                loader.load(this, filename);

                // Skip a cancelled or failed load.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled load sets no status here; onHandleIntent detects it through
                    // loader.isCancelled().
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    /* Age of the playlist in context of this device's current time, in
                     milliseconds. */

                    long elapsedMillis = currentTimeMillis - loader.timestamp;
                    // With the default 86,400,000 ms (one day), a playlist saved 3,600,000 ms ago
                    // is accepted, one saved 90,000,000 ms ago is STALE, and a timestamp later
                    // than the current time gives a negative elapsed time, which is also STALE; a
                    // maxAgeMillis of zero or less accepts any age.
                    if (maxAgeMillis <= 0
                            || (elapsedMillis >= 0L && elapsedMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        // Status becomes FRESH before AudioService is told. A cancelled load
                        // leaves the status as the caller set it and returns null.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Null here means cancelled, failed or stale; the caller tells these apart by the
                // status and the loader state.
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other I/O failures,
                // which become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached only after an exception was caught, so playlist is still null.
        return playlist;
    }
    /**
     * Reads the status stored by writeStatus from the same preferences file, so other components
     * can follow the service's progress; with no stored value it yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.solsarix.bible.luther.Audio193269.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus name.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Sets the playlist that later ACTION_EXPAND and ACTION_SAVE requests operate on.
     */
    static void setLastPlaylist(Playlist value) {
        lastPlaylist = value;
    }
    /**
     * Saves only a non-null playlist to a non-empty filename: success sets SAVED and broadcasts
     * ACTION_PLAYLIST_SAVED, while bad arguments or an IOException from save set ERROR_SAVING and
     * broadcast ACTION_ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !filename.equals("")) {
            // SAVING is set before the loader is replaced, so onDestroy, which does not cancel the
            // loader while the status is SAVING, lets the save finish.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }
    /**
     * Every status change in this class passes through here, so the field and the stored
     * preference are updated together.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        writeStatus(STATUS, value);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Notify which playlist was saved.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.solsarix.bible.luther.Audio193269.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so the stored status is in
                // place before the next step or broadcast.
                editor.commit();
            }
        }
    }
    /**
     * Sends the current status name, so callers set the error status before calling; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            // Notify which playlist file was involved.
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // Notify which playlist was being expanded.
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, and every broadcast helper
        // depends on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left to finish; otherwise a pending or running load
        // is cancelled by writing its state directly.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            // The builder is cancelled only while it is pending or running.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; an ACTION_CANCEL intent also arrives
        // here but needs nothing more, since onStartCommand has already acted on it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the one-day default applies; createLoadIntent passes 0 to
                // disable the age check.
                final long maxAgeMillus = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillus);
                // A cancel before or during the load turns the result into CANCELLED_LOADING even
                // if a playlist came back, and lastPlaylist is left unchanged; a cancelled builder
                // left over from an earlier expand in this instance counts too.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // EXTRA_STATUS tells clients why: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    // Communicate result back to clients.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    // Notify which playlist was not loaded.
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    if (playlist != null){
                        // Communicate result back to clients.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a successful load replaces lastPlaylist, which later expand and
                        // save requests read.
                        lastPlaylist = playlist;

                        // Notify which playlist was loaded.
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getLastPlaylist();
                if (oldPlaylist != null){
                    String oldPlaylistId = oldPlaylist.id;

                    // Each resource id falls back to 0 when its extra is missing.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename disables saving.
                    boolean saveAfterExpansion = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived earlier stops the expansion before any work, and the
                    // error names the old playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        // Expand the playlist with the tracks listed in the given resource arrays.
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder is given only the old playlist's id and name, plus the
                            // four resource arrays through addTracks.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId),
                                        titles = resources.getStringArray(titlesId),
                                        descriptions = resources.getStringArray(descriptionsId),
                                        trackTypes = resources.getStringArray(trackTypesId);

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during building takes priority, and any playlist that was built is
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        // Status becomes EXPANDED before AudioService is told, and AudioService
                        // receives the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing lastPlaylist here means a later save request writes the
                            // expanded playlist.
                            lastPlaylist = playlist;

                            // Notify which playlist holds the expanded audio.
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving happens after the expanded broadcast, so clients get
                        // ACTION_PLAYLIST_EXPANDED first and then ACTION_PLAYLIST_SAVED or
                        // ACTION_ERROR, with the status ending as SAVED or ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // With lastPlaylist null there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLastPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If lastPlaylist is null or the filename is missing or empty, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so a cancel takes effect while the
        // worker is still busy with an earlier intent; the cancel intent is then passed on and
        // queued like any other.
        if ((intent != null) &&
                (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start id stops the service even with intents still queued, which
            // leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
