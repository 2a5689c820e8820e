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
 * An {@link IntentService} subclass for managing playlist file operations.
 * It automatically creates a worker thread for executing the requested
 * operations sequentially and by default will stop itself when all operations
 * are complete.
 * </p><p>
 * Changes to the playlist data are broadcast via
 * {@link android.content.Intent}s.
 * </p><p>
 * Requested operations can be {@code cancel}-ed by starting the service
 * with the action
 * {@code com.solsarix.bible.luther.Audio193294.PlaylistManager.action.CANCEL}.
 * </p>
 */
public class Audio193294_PlaylistManager extends IntentService {

    // ---------------------------
    // Constants.
    // ---------------------------

    // Actions.
    private static final String ACTION_LOAD   =  getActionPrefix()
                            + "action.LOAD";
    private static final String ACTION_EXPAND =  getActionPrefix()
                            + "action.EXPAND";
    private final static String ACTION_CANCEL =  getActionPrefix()
                            + "action.CANCEL";
    private static final String ACTION_SAVE   =  getActionPrefix()
                            + "action.SAVE";

    // Broadcast event types.
    public static final String PLAYLIST_LOADED
                                = getActionPrefix()
                                + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED
                                = getActionPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED
                                = getActionPrefix()
                                + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED
                                = getActionPrefix()
                                + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR
                                = getActionPrefix()
                                + "broadcast.ERROR";

    // Extra data keys.
    public static final String EXTRA_DATA_FILENAME
                        = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_DATA_PLAYLIST_ID
                        = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_DATA_STATUS
                        = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
    private static final String EXTRA_DATA_FILES_RES_ID
                        = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DATA_TRACK_TYPES_RES_ID
                        = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DATA_TITLES_RES_ID
                        = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DATA_DESCRIPTIONS_RES_ID
                        = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_DATA_SAVE_AFTER_EXPANDING
                        = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_DATA_MAX_AGE_MILLISECS
                        = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Preferences data file.
    private static final String PREFS_FILE
            = "com.solsarix.bible.luther.Audio193294.PlaylistManager";

    // Preferences keys.
    /** Preferences key for the current playlist status. */
    private final static String PREF_STATUS                         = "STATUS";

    // Default age for a playlist to be considered fresh.
    // 1 day: 86,400,000 milliseconds
    //                = 24 hours
    //                =  1 day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
                            // 24 hours * 60 min/hr * 60 sec/min * 1000 ms/s


    // ---------------------------
    // Member variables.
    // ---------------------------

    /** The {@link PlaylistStatus} from the most recent operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The playlist file currently being loaded or saved, if so. */
    private volatile Playlist.PlaylistLoader playlistFile;
    /** The builder of the playlist currently being expanded, if so. */
    private volatile Playlist.PlaylistBuilder expander;
    /** A flag indicating whether the current operation should be cancelled. */
    private volatile boolean cancelled;
    /** Local broadcast manager for broadcasting {@link Intent}s. */
    private LocalBroadcastManager broadcaster;

    /** The most recently loaded playlist. */
    private static Playlist _playlist;

    // ---------------------------
    // Constructors.
    // ---------------------------

    public Audio193294_PlaylistManager() {
        // The name is given to the single worker thread that runs onHandleIntent, so intents are
        // handled one at a time in arrival order.
        super("Audio193294_PlaylistManager");
    }

    // ---------------------------
    // Intent creation methods.
    // ---------------------------

    /**
     * Create an Intent for loading the playlist from the specified filename,
     * regardless of the age of the file.
     * @param context the context in which the {@link Intent} is created
     * @param filename the name of the file to load from
     * @return a new {@link Intent}
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Built as an explicit intent to this class, so only this service receives the load
        // request.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio193294_PlaylistManager.class);
        intent.putExtra(EXTRA_DATA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist; without this extra,
        // onHandleIntent would fall back to the one-day default.
        intent.putExtra(EXTRA_DATA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // ---------------------------
    // PlaylistFile loading methods.
    // ---------------------------

    /**
     * Load the playlist from the specified file.
     * <ul>
     *     <li>If the file is not found or cannot be read, return {@code null}.</li>
     *     <li>If the file is older than the maximum age milliseconds,
     *         return {@code null}.</li>
     *     <li>Otherwise return the playlist that has been loaded.</li>
     * </ul>
     * @param file the name of the file to load from
     * @param maxAgeMilliSeconds the maximum allowed age of the file for it to
     *                           be considered fresh; zero or less for any age.
     * @return the loaded {@link Playlist}, or {@code null}.
     */
    private Playlist loadPlaylist(String file, long maxAgeMilliSeconds) {
        // Kept in a field rather than a local so that onStartCommand and onDestroy, which run off
        // the worker thread, can mark this load cancelled while it runs.
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // Load from the filename.
                long testDate = System.currentTimeMillis();
                // The current time is taken before loading, so the age is measured from when the
                // load started and not from when it finished.
                this.playlistFile.load(this, file);

                if (!this.playlistFile.isCancelled()
                        && !this.playlistFile.hasFailed()) {
                    // Example: testDate 1,000,000,000 and timestamp 913,600,000 give an age of
                    // 86,400,000 (exactly one day), which is not greater than the default maximum,
                    // so the playlist counts as fresh.
                    long age = (testDate - playlistFile.timestamp);
                    // A max age of zero or less accepts any age, even a negative one. With a
                    // positive max age, a timestamp later than testDate (negative age) counts as
                    // stale.
                    if (maxAgeMilliSeconds > 0
                            && (age < 0 || age > maxAgeMilliSeconds)) {
                        // Nothing is broadcast here; the caller sends PLAYLIST_NOT_LOADED carrying
                        // this STALE status.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller stores it in
                        // _playlist.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch must stay before the IOException catch: FileNotFoundException is a
                // subclass, so the reverse order will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // When the loader reports cancelled without throwing, null is returned and the
        // status is left as the caller set it.
        return null;
    }

    /**
     * Read the {@link PlaylistStatus} from previous operation(s) from
     * {@link android.content.SharedPreferences}.
     * <p>
     * This method is {@code static} and therefore callable without an
     * object instance, so it calls
     * {@link android.content.Context#getSharedPreferences(String, int)} itself.
     * </p>
     * @param context The context from which to access the preferences data
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been written.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);

        // The status is read back from preferences rather than from an instance, so static callers
        // see the last value written by any instance. valueOf accepts only enum constant names,
        // which is what saveStatusPref writes; renaming a constant makes an older stored name
        // throw IllegalArgumentException.
        if (sharedPrefs != null) {
            // If the shared prefs has an entry with the status pref key.
            if (sharedPrefs.contains(PREF_STATUS)) {
                // Retrieve the status from the shared pref.
                readStatus = PlaylistStatus.valueOf(
                        sharedPrefs.getString(
                                PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return readStatus;
    }

    /**
     * Every action and broadcast type starts with this prefix. The static constants are built from
     * it when the class loads, so senders and receivers must use the same string.
     */
    public static String getActionPrefix() {
        return "com.solsarix.bible.luther.Audio193294.PlaylistManager.";
    }

    /**
     * _playlist is static, so the value outlives any single service instance and is shared by
     * every instance in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        _playlist = playlist;
    }

    /**
     * Save the specified {@link Playlist} to the specified filename.
     * @param playlist the playlist to save
     * @param filename the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails before anything is written. The error
        // broadcast carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Persisting SAVING makes isSavingOrExpanding report true during the write. It also
            // stops onDestroy from marking the loader cancelled mid-write.
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile != null) {
                try {
                    Context context = this;
                    playlistFile.save(context, filename);
                    // SAVED is set only when save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // Every status change is written at once with commit(), so the static readers see it. Most
        // callers are on the worker thread, where the blocking write does not stall the UI.
        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * Broadcast locally that the playlist was saved.
     * @param filename the name of the file the playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();

        // Set the action of the {@link Intent}.
        localIntent.setAction(PLAYLIST_SAVED);
        // Set Category of the {@link Intent}.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Pass the filename.
        localIntent.putExtra(EXTRA_DATA_FILENAME, filename);

        this.broadcaster.sendBroadcast(localIntent);
    }


    /**
     * Save a single local preference using the {@link
     * android.content.SharedPreferences} object.
     * <p>
     * The changes made with {@link android.content.SharedPreferences#edit}
     * aren't saved until the "commit();" method is called.
     * </p>
     *
     * @param key The pref key
     * @param value The pref value
     */
    private void saveStatusPref(String key,           PlaylistStatus value) {
        // Same file name and mode as readStatus; both must match or the status written here will
        // not be read back.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the enum name, which readStatus parses back with valueOf.
                editor.putString(key, value.name());

                // Save our pending changes.
                editor.commit();
            }
        }
    }

    /**
     * Post that an error occurred, by broadcasting locally an
     * {@link Intent} with the current status.
     * @param filename the name of the file that was used when this error occurred
     * @param playlistId the PlaylistId of the playlist being expanded from which this happened
     */
    private void broadcastError(String filename, String playlistId) {
        // Receivers get the current status, so callers must call setStatus before broadcastError.
        Intent localIntent = new Intent();

        // Set the action of the {@link Intent}.
        localIntent.setAction(ERROR);
        // Set Category of the {@link Intent}.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Pass the playlist status.
        localIntent.putExtra(EXTRA_DATA_STATUS, status.name());
        // Optional extras are added only when non-null, so receivers must treat an absent filename
        // or playlist id as unknown.
        if (filename != null) {
            // Pass the filename.
            localIntent.putExtra(EXTRA_DATA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_DATA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(localIntent);
    }

    // ---------------------------
    // Public methods.
    // ---------------------------

    static Playlist getCurrentPlaylist() {
        // Null until a load succeeds or setCurrentPlaylist is called.
        return _playlist;
    }

    /**
     * These checks read the persisted status, which keeps its last written value after the
     * operation that wrote it has ended.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus readStatus = readStatus(context);
        if (readStatus == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus readStatus = readStatus(context);
        if (readStatus == PlaylistStatus.LOADING
                || readStatus == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSaving = false;
        PlaylistStatus readStatus = readStatus(context);
        if (readStatus == PlaylistStatus.SAVING
                || readStatus == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
    }

    // ---------------------------
    // Override Service methods.
    // ---------------------------

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        // broadcaster is set here, before any intent reaches onHandleIntent, which uses it without
        // a null check.
        super.onCreate();

        // Initialize the broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and
     * is being removed.
     */
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so an in-progress write is not cut short.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending()
                    || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expansion still pending or running is cancelled so it does not outlive the service.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Notify this service to perform the requested operation in a serialized
     * worker thread. Requested operations can be cancelled with a separate
     * {@link #ACTION_CANCEL} action.
     *
     * @param intent Will include the desired action in, with any parameters,
     *               via {@code putExtra()} calls.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even an empty filename
                // shows LOADING briefly.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_DATA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent always passes 0 instead.
                final long maxAgeMilliSeconds =
                        intent.getLongExtra(EXTRA_DATA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                // If no filename
                if (filename == null || "".equals(filename)) {
                    // Broadcast an error because the filename is empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);

                    // If there was a cancel request, report it.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        // The cancel check comes after the load, so a playlist loaded during a
                        // cancel is dropped. cancelled is only ever set, never cleared, here; once
                        // set, it marks every later load on this instance as cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // If a playlist was loaded.
                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast an intent to notify the UI of the new
                            // playlist loaded successfully.
                            Intent localIntent = new Intent();

                            // Set the action of the {@link Intent}.
                            localIntent.setAction(PLAYLIST_LOADED);
                            // Set Category of the {@link Intent}.
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist.
                            _playlist = playlist;

                            // Pass the filename.
                            localIntent.putExtra(
                                    EXTRA_DATA_FILENAME, filename);
                            // Pass the playlistId.
                            localIntent.putExtra(
                                    EXTRA_DATA_PLAYLIST_ID,
                                    playlist.id);

                            // Broadcast {@link Intent} w/the playlistId.
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Returning here keeps PLAYLIST_NOT_LOADED from also being sent.
                        return;
                    }

                    // No playlist; broadcast PLAYLIST_NOT_LOADED.
                    Intent localIntent = new Intent();

                    // Set the action of the {@link Intent}.
                    localIntent.setAction(PLAYLIST_NOT_LOADED);
                    // Set Category of the {@link Intent}.
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Pass the {@link PlaylistStatus}.
                    localIntent.putExtra(EXTRA_DATA_STATUS,
                            status.name());
                    // Pass the filename.
                    localIntent.putExtra(EXTRA_DATA_FILENAME, filename);

                    // Broadcast {@link Intent} w/{@link
                    // PlaylistStatus}.
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reading the static field once means a concurrent setCurrentPlaylist cannot swap
                // the playlist partway through expansion.
                Playlist playlist = _playlist;
                if (playlist != null) {
                    Playlist outList = null;
                    String playlistId = playlist.id;


                    Resources resources = null;

                    // An absent resource id stays 0. getStringArray throws
                    // Resources.NotFoundException for that id, and nothing here catches it.
                    int filesRes
                            = intent.getIntExtra(EXTRA_DATA_FILES_RES_ID, 0);
                    int tracktypesRes
                            = intent.getIntExtra(EXTRA_DATA_TRACK_TYPES_RES_ID, 0);
                    int titlesRes
                            = intent.getIntExtra(EXTRA_DATA_TITLES_RES_ID, 0);
                    int descriptionsRes
                            = intent.getIntExtra(EXTRA_DATA_DESCRIPTIONS_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_DATA_FILENAME);
                    boolean saveAfterExpanding
                            = false;

                    // A null or empty filename never saves.
                    if (filename == null || "".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding
                                = intent.getBooleanExtra(
                                EXTRA_DATA_SAVE_AFTER_EXPANDING, false);
                    }

                    // If expanding the playlist was cancelled.
                    if (cancelled) {
                        // The cancel flag is checked only before building; a cancel during the
                        // build is caught by the isCancelled check below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (playlist != null) {
                            resources = this.getResources();
                            if (resources != null) {
                                // Expand the playlist with the requested data
                                // using a {@link Playlist.PlaylistBuilder}
                                // for the current playlist.
                                expander = new Playlist.PlaylistBuilder(
                                        playlist.id,
                                        playlist.name);

                                if (expander != null) {
                                    // Access the array resources.
                                    String[] files =
                                            resources.getStringArray(filesRes);
                                    String[] titles =
                                            resources.getStringArray(titlesRes);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsRes);
                                    String[] tracktypes =
                                            resources.getStringArray(tracktypesRes);

                                    // Expand the playlist with data from the
                                    // resource file.
                                    // addTracks takes files, titles, descriptions, tracktypes in this
                                    // order, which differs from the order the extras were read.
                                    outList = expander
                                            .addTracks(
                                                    files,
                                                    titles,
                                                    descriptions,
                                                    tracktypes
                                    )
                                            .build();
                                }
                            }
                        }
                    }
                    // If a cancel has been requested while expanding.
                    if (expander != null && expander.isCancelled()) {
                        // expander keeps its value across intents.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (outList != null) {
                            // The list was created successfully.

                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded list, which replaces playlist
                            // on the next line.
                            AudioService.onPlaylistExpanded(outList);
                            playlist = outList;

                            // Broadcast an intent to notify the UI
                            // of the expanded playlist.
                            if (playlist != null) {
                                // _playlist is replaced only when outList is non-null, so a failed
                                // expansion leaves the previous playlist current.
                                Intent localIntent
                                        = new Intent();

                                // Set the action of the {@link Intent}.
                                localIntent.setAction(
                                        PLAYLIST_EXPANDED);
                                // Set Category of the {@link Intent}.
                                localIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);

                                // Set the currentPlaylist.
                                _playlist = playlist;

                                // Pass the PlaylistId.
                                localIntent.putExtra(
                                        EXTRA_DATA_PLAYLIST_ID,
                                        playlist.id);

                                // Broadcast {@link Intent}
                                // w/PlaylistId.
                                broadcaster.sendBroadcast(localIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                // Save the playlist in a {@link Playlist} file.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // The list expansion failed.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // The id of the playlist being expanded goes out with the error so
                            // receivers can tell which expansion failed.
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No currentPlaylist is available for expanding.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist is current, so there is no id to report.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may immediately overwrite this with ERROR_SAVING when the current
                // playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(_playlist,
                        intent.getStringExtra(EXTRA_DATA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Action cancel is handled by onStartCommand().
            }
        }
    }

    /**
     * Called by the system every time a client explicitly starts the
     * service by calling {@link Context#startService}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind queued work. The fields it touches
            // are volatile so the worker thread sees the change.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the current operations.
                // Set the cancelled flag so that further jobs are cancelled too.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stop this service.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to super and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
