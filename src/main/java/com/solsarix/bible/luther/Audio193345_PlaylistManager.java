/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file, EXPAND rebuilds the current
 * playlist from string-array resources, and SAVE writes the current playlist to a file, each on
 * the single worker thread one at a time. A CANCEL intent is acted on at once in onStartCommand,
 * on the main thread, by setting a flag and cancelling the live loader or builder, which the
 * worker checks after each step. Each outcome goes out as a local broadcast and as a status string
 * committed to SharedPreferences, so the static isXxx helpers can report progress from any
 * context. The static currentPlaylist is what EXPAND and SAVE act on, and successful loads and
 * expansions replace it.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193345_PlaylistManager  extends IntentService
{
    /**
     * Every action and broadcast action string below begins with this prefix, which
     * getActionPrefix exposes.
     */
    private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.solsarix.bible.luther.Audio193345.PlaylistManager.";
    /**
     * Name of the SharedPreferences file where setStatus and readStatus keep the status.
     */
    private static final String PREFS_NAME = "com.solsarix.bible.luther.Audio193345.PlaylistManager";

    private static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193345.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193345.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193345.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_CANCEL = "com.solsarix.bible.luther.Audio193345.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193345.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193345.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193345.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_ERROR = "com.solsarix.bible.luther.Audio193345.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours (24 × 60 × 60 × 1000). It applies only to LOAD intents that carry no max-age extra.
     */
    private static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance. The LOAD and EXPAND broadcasts and
     * setCurrentPlaylist write it, and EXPAND and SAVE read it on the worker thread.
     */
    private static Playlist currentPlaylist = null;


    /**
     * These four fields are written by onStartCommand and onDestroy on the main thread and read by
     * the worker, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;


    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio193345_PlaylistManager() {
        super("Audio193345_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the caller starts it. Because the extra is set
     * to 0, these loads skip the 24-hour default.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio193345_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }


    /**
     * Returns the playlist, or null when it was cancelled, failed, stale or not found. In each
     * failure case except a plain cancel it sets the status before returning. The local status
     * shadows the field and only reaches it through the setStatus call after the catch blocks.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        @SuppressWarnings("UnusedAssignment")
        PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
        Playlist playlist = null;

        loader =  new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taking the time before load keeps the load's own duration out of the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageMilliSec = now - loader.timestamp;
                // For example, with a 24-hour max and a timestamp 25 hours old, the age of
                // 90,000,000 ms is over 86,400,000, so the result is STALE. A negative age,
                // meaning a timestamp in the future, is also stale. With a max of 0 neither test
                // runs.
                if (maxAgeMilliSecs > 0 && (ageMilliSec < 0 || ageMilliSec > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent checks for
                // cancellation, so it can see a playlist that is never broadcast as loaded.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }
        return playlist;
    }


    public static String getActionPrefix() {
        return
                ACTION_PLAYLIST_MANAGER_PREFIX;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled; every broadcast goes through it, so only receivers in
        // this process hear them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * IntentService calls this on the main thread for each intent before queuing it, so cancelling
     * here reaches work already running on the worker. The flag is never cleared, so later intents
     * queued to this same instance also see it. The cancel intent is still queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing is done.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation wins over any result: even a loaded playlist is then reported as an
            // error and does not become currentPlaylist.
            if (cancelled ||
                    (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                notifyPlaylistLoaded(filename, playlist);
            }
            else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // This is the status loadPlaylist left in the field, such as STALE, NOT_FOUND or
                // ERROR_LOADING. After a plain loader cancel without the flag, it would still read
                // LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Only the id and name of the current playlist are carried over; its tracks are
            // replaced by the ones from the resources.
            final Playlist unexpanded = currentPlaylist;
            if (unexpanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String id = unexpanded.id;
            // Each resource-id extra must name a string array, because the default 0 names none
            // and getStringArray then throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null or empty filename disables the save.
            boolean saveAfterExpanding = (filename == null || "".equals(filename))
                    ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;

            // Checked before reading the resources, so a cancel that arrived earlier skips the
            // build.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpanded.id);
                return;
            }
            else if (unexpanded != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expanded = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Catches a cancel from onStartCommand that arrived while the builder was running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist. currentPlaylist only switches to
                // the expanded one in notifyPlaylistExpanded.
                AudioService.onPlaylistExpanded(expanded);
                // This broadcast also makes the expanded playlist the currentPlaylist before any
                // save below, though savePlaylist is passed the playlist directly.
                notifyPlaylistExpanded(expanded);
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist repeats this status when its inputs are valid, or replaces it with
            // ERROR_SAVING if the current playlist or the filename is missing.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }


    private void notifyPlaylistExpanded(Playlist playlist) {
        if (playlist != null)
            notifyPlaylistExpanded(playlist.id, playlist);
    }


    /**
     * The broadcast carries only the id; receivers fetch the playlist itself through
     * getCurrentPlaylist.
     */
    private void notifyPlaylistExpanded(String id, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    private void notifyPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }


    private void notifyPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Works from any context, such as an activity, because the status lives in SharedPreferences
     * and not in the service. It is UNKNOWN until setStatus has run once, and the stored value
     * stays after the service stops. valueOf accepts the stored string because saveStatus only
     * ever writes enum names.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS))
            playlistStatus = PlaylistStatus.valueOf(
                    prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }


    static boolean isExpanding(android.content.ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * commit writes synchronously, so once setStatus returns, readStatus on another thread sees
     * the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Keeps the field, which broadcastError reads, and the stored copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_MANAGER_STATUS, status);
    }


    /**
     * The status extra comes from the field, so callers must call setStatus first; each call site
     * in this class does. Filename and id are attached only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * While saving, the loader is the one savePlaylist built to write the file, so it is left
     * running; otherwise a pending or running load is marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Sets SAVED and sends the saved broadcast on success, and sets ERROR_SAVING and sends an
     * error on bad input or an IOException. The save reuses the loader field, which replaces any
     * loader left from an earlier load.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final Context context = this;

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(context, filename);
                setStatus(PlaylistStatus.SAVED);
                notifyPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}
