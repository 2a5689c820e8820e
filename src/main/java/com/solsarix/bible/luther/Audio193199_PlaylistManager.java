/*
 * An IntentService that loads a playlist from a file, rebuilds the loaded playlist from four
 * string-array resources ("expanding" it) and saves it, reporting each outcome through local
 * broadcasts. Every step records a PlaylistStatus in a volatile field and in a private
 * SharedPreferences entry, so other components can poll it through the static is... helpers
 * without an instance. Load, expand and save share the static loadedPlaylist: the load and expand
 * broadcasts store their result there, and expand and save read it. Cancel intents are handled in
 * onStartCommand on the main thread, so they can flag the loader or builder that onHandleIntent is
 * running on the worker thread.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.solsarix.bible.luther.Playlist.PlaylistBuilder;
import com.solsarix.bible.luther.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193199_PlaylistManager extends IntentService {
    private static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193199.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193199.PlaylistManager.action.SAVE";
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Prefix for the broadcast action names; the intent extras below use a separate prefix string.
     */
    static final String KEY_PREFIX = "com.solsarix.bible.luther.Audio193199.PlaylistManager.";
    static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193199.PlaylistManager.action.CANCEL";
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and save so that onStartCommand and onDestroy can reach the loader
     * currently in use and cancel it.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is written by the load and expand
     * broadcasts and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Reads the persisted status rather than the field, so it reflects the last setStatus call by
     * any instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper appContext) {
        PlaylistStatus status = getStatus(appContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper appContext) {
        PlaylistStatus status = getStatus(appContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper appContext) {
        return getStatus(appContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is stored before the
     * broadcast that usually follows.
     */
    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("com.solsarix.bible.luther.Audio193199.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193199.PlaylistManager.action.LOAD";
    public static final String PLAYLIST_LOADED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ERROR_BROADCAST = KEY_PREFIX + "broadcast.ERROR";
    static final String FILENAME_EXTRA = "com.solsarix.bible.luther.PlaylistManager" + ".extra.FILENAME";
    static final String MAX_AGE_EXTRA = "com.solsarix.bible.luther.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID_EXTRA = "com.solsarix.bible.luther.PlaylistManager" + ".extra.PLAYLIST_ID";
    static final String STATUS_EXTRA = "com.solsarix.bible.luther.PlaylistManager" + ".extra.STATUS";
    static final String SAVE_AFTER_EXPANDING_EXTRA = "com.solsarix.bible.luther.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    static final String FILES_RES_ID_EXTRA = "com.solsarix.bible.luther.PlaylistManager" + ".extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = "com.solsarix.bible.luther.PlaylistManager" + ".extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = "com.solsarix.bible.luther.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = "com.solsarix.bible.luther.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";

    /**
     * The name is used for the worker thread; the UNKNOWN status is held in memory only until the
     * first setStatus persists a value.
     */
    public Audio193199_PlaylistManager() {
        super("Audio193199_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent for this service to perform action Load on the given file, without an age limit.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio193199_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        // A value of 0 turns off the age check in loadPlaylist, which checks only when the limit
        // is above 0; leaving the extra out would give onHandleIntent's one-day default instead.
        loadIntent.putExtra(MAX_AGE_EXTRA, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the playlist is stale, missing, failed to load or the load was cancelled.
     * A cancelled loader leaves the status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader(); // in case we need to cancel

        if (playlistLoader != null) {

            try {
                // Taken before load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, with a limit of 86,400,000 ms (one day) and a timestamp two
                    // days old, age is 172,800,000, which is over the limit, so the result is
                    // STALE; a timestamp in the future gives a negative age and is also treated as
                    // stale.
                    long age = now - playlistLoader.timestamp;

                    // If maxAgeMillisecs > 0, we check the age of the playlist
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // loadedPlaylist is not set here; broadcastPlaylistLoaded stores it later
                        // in onHandleIntent.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN until some instance has saved a status; it uses the same preferences file
     * and "STATUS" key as setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper appContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = appContext.getSharedPreferences("com.solsarix.bible.luther.Audio193199.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return Audio193199_PlaylistManager.loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later expand or save will use, without loading
     * one first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio193199_PlaylistManager.loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // With a null playlist or an empty filename, nothing is written: the status becomes
        // ERROR_SAVING and the error broadcast leaves out a null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a CANCEL intent can reach it; onDestroy leaves it alone
            // while the status is SAVING.
            playlistLoader = new PlaylistLoader(playlist); // in case we need to cancel

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra carries the current status name, so receivers can tell the cause apart;
     * every call site sets the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onCreate runs before any
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so tearing the service
        // down does not flag a save in progress.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty filename goes through
                // LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // If the extra is missing, a playlist older than one day counts as stale.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked first, so a playlist that finished loading before
                    // the cancel arrived is still discarded and reported as CANCELLED_LOADING.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist already stored by a load, an earlier expand
                // or setLoadedPlaylist; with none, the result is ERROR_EXPANDING and a null id.
                Playlist playlist = getLoadedPlaylist();
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each extra defaults to 0 when absent and is passed unchanged to
                    // getStringArray in expandPlaylist.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);

                    // Saving needs both a non-empty filename and the flag; for example, the flag
                    // set without a filename expands without saving.
                    boolean saveAfterExpanding = filename != null && !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // Checked before the resource arrays are read, so a cancel that has already
                    // arrived skips the expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else {
                        playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // Steps in order: set EXPANDED, notify AudioService, broadcast (which also
                        // stores the result in loadedPlaylist), then save, so the file gets the
                        // expanded playlist and the status moves on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its input checks pass, or ERROR_SAVING if
                // they fail.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist= getLoadedPlaylist();
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, which lets a
            // cancel reach work already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels a builder that is
                // still pending or running.
                stopSelf();
            }
        }

        // super queues every intent, so a CANCEL intent also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when there is no playlist or no Resources; otherwise it builds a new playlist
     * that keeps the original's id and name.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId,
                                    int trackTypesResId) {
        Playlist result = null;

        if (playlist != null) {
            Resources resources = this.getResources();

            if (resources != null) {
                // id and name come through the constructor, and the tracks come from the four
                // resource arrays.
                playlistExpander = new PlaylistBuilder(playlist.id, playlist.name);

                if (playlistExpander != null) {
                    // Each id has to name a string-array resource; the four arrays are passed to
                    // addTracks in this order: files, titles, descriptions, track types.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    PlaylistBuilder builder = playlistExpander;
                    result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        return result;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so receivers of the broadcast can read it through
            // getLoadedPlaylist.
            loadedPlaylist = playlist;

            if (playlist != null) {
                intent.putExtra(FILENAME_EXTRA, filename);
                intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            }

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the loaded playlist with the expanded one, so a later save or expand uses
            // the expanded tracks.
            loadedPlaylist = playlist;

            if (playlist != null) {
                intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            }

            broadcastManager.sendBroadcast(intent);
        }
    }
}
