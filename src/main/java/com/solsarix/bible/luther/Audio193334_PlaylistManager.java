/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which also
 * writes the status to shared preferences, so the static query helpers can answer from any
 * component. The static currentPlaylist is shared state: a load or expand sets it, and expand uses
 * it as its template while save writes it out, so one of those must have produced a playlist
 * first. ACTION_CANCEL is caught in onStartCommand on the main thread, where it flags and cancels
 * the loader or builder while the worker is still busy.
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
 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker,
 * which is why the fields they share are volatile.
 */
public class Audio193334_PlaylistManager extends IntentService {

    /**
     * Only ever set to true, by an ACTION_CANCEL intent; the load and expand branches check it.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent loader, whether for a load or a save, so cancel and onDestroy can
     * reach the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the most recent expand builder so cancel and onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives any one service instance; written after a successful load or expand
     * or through setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, so it is ready before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;
    
    // Actions for intents addressed to the playlist manager.
    public static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193334.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193334.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193334.PlaylistManager.action.EXPAND";
    /**
     * Acted on in onStartCommand; onHandleIntent does nothing when it reaches this action.
     */
    public static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193334.PlaylistManager.action.CANCEL";

    // Extras for intents addressed to the playlist manager.
    public static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
    /**
     * Long value in milliseconds; when it is missing the load branch uses one day, 1000 * 60 * 60
     * * 24 = 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These resource-id extras are read with a default of 0 when missing.
     */
    public static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds a PlaylistStatus constant's name().
     */
    public static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
    /**
     * Boolean that only takes effect when a non-empty EXTRA_FILENAME is also supplied.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast actions sent by the playlist manager.
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.solsarix.bible.luther.Audio193334.PlaylistManager.broadcast.ERROR";

    // Names used for the shared preference file.
    private static final String PREFS_NAME = "com.solsarix.bible.luther.Audio193334.PlaylistManager";
    /**
     * Key under which storeStatus writes the status name and readStatus looks for it.
     */
    private static final String PREF_STATUS = "STATUS";

    public Audio193334_PlaylistManager() {
        // The name passed to IntentService is the name of its worker thread.
        super("Audio193334_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, 
                                    Audio193334_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check.
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /** Loads the playlist from the specified file unless it is older than
     * maxAge milliseconds (a maxAge of 0 or less means no limit).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Returns a playlist only when the read succeeded and the file is young enough; in every
        // other case it returns null and leaves the reason in status.
        Playlist pl = null;
        // Kept in the field so a cancel arriving during the read can flag this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Example: a file stamped two hours before now has age 7,200,000 ms, which is
                // within the one-day default, so it is FRESH. A negative age, from a timestamp
                // later than now, counts as STALE unless maxAge <= 0.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the open was cancelled, the status stays LOADING; if it failed, it becomes
                // ERROR_LOADING. Null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        pl = loader.getPlaylist(this);
                        // FRESH is stored before AudioService is told about the playlist.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        // The file was read, but pl stays null, so the caller sends
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, its superclass, or the later
                // catch would be unreachable and not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /** Reads the last stored status of the playlist manager from the
     * shared preferences.
     *
     * @return The last known status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been stored yet.
        PlaylistStatus pls = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf succeeds here because storeStatus only ever writes name() of a constant.
        if (settings != null && settings.contains(PREF_STATUS))
            pls = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return pls;
    }

    /** @return The intent action prefix used for this manager. */
    public static String getActionPrefix() {
        // Matches the start of the ACTION_ and BROADCAST_ strings, but not of the EXTRA_ keys,
        // which use a different prefix.
        return "com.solsarix.bible.luther.Audio193334.PlaylistManager.";
    }

    /** Sets the current playlist. */
    static void setCurrentPlaylist(Playlist pl) {
        // Called from outside the worker thread, so it can replace the template an expand is about
        // to read.
        currentPlaylist = pl;
    }

    /**
     * Writes the playlist to the named file through a loader that wraps it, moving the status to
     * SAVED or ERROR_SAVING and sending the matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist means no load or expand has set currentPlaylist yet.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field means a cancel during the save reaches this loader, while onDestroy
        // leaves it alone as long as the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /** Updates the current known status and stores it in the shared
     * preference file.
     *
     * @param status The current status of the playlist manager.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcastError that follows reports this status.
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        // commit() writes to disk synchronously, which is acceptable here because this runs on the
        // worker thread, and it means readStatus sees the new value right away.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers call setStatus before this method; every shown caller
        // does so.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    /** Gets the current playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not an instance field, so they work with no service
     * instance running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before any onHandleIntent call, because every broadcast goes through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is not flagged, so the write can finish; otherwise a
        // pending or running loader is marked CANCELLED by setting its state directly.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                // The builder is cancelled whatever the status is.
                builder.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * Loads, expands or saves the playlist.
     *
     * @param intent
     *            The value passed to {@link android.content.Context#startService(android.content.Intent)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        // A null intent returns at once and leaves the status unchanged.
        if (intent == null)
            return;

        Resources resources = null;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Persisting LOADING first makes isLoadingOrExpanding report true during the read.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 
                    1000L * 60 * 60 * 24);
            Playlist pl = null;
            if (filename != null && !"".equals(filename))
                pl = loadPlaylist(filename, maxAge);
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A cancel from the flag, the loader or the builder overrides the result, so even a
            // playlist that was read is dropped with CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (pl != null) {
                // Broadcasts loaded playlist to client.
                if (pl != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast goes out, so receivers calling getCurrentPlaylist
                    // see the new playlist.
                    currentPlaylist = pl;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                            pl.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries NOT_FOUND, STALE or ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = null;
            // Takes a local snapshot of the static field so a concurrent setCurrentPlaylist cannot
            // swap the template partway through.
            final Playlist template = currentPlaylist;
            String id = null;
            if (template != null) {
                id = template.id;
                int filesId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty filename turns saving off.
                boolean save = (filename != null && !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // The cancel flag is checked before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } else if (template != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the template's id and name; its tracks come from
                        // the four string-array resources named by the extras.
                        builder = new Playlist.PlaylistBuilder(
                                template.id, template.name);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesId);

                            pl = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel during the build wins over a built playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } else if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which becomes current just below.
                    AudioService.onPlaylistExpanded(pl);

                    if (pl != null) {
                        // Broadcasts expanded playlist to client.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Becomes current after AudioService is notified and before the broadcast
                        // is sent.
                        currentPlaylist = pl;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Save the expanded playlist if desired.
                    if (save)
                        savePlaylist(pl, filename);
                } else { // error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else { // error expanding
                // Reached when currentPlaylist was null because nothing had been loaded or
                // expanded yet.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself, or sets ERROR_SAVING when the playlist or
            // filename is missing.
            setStatus(PlaylistStatus.SAVING);
            // Saves the file to disk.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the last load, expand or setCurrentPlaylist left in currentPlaylist.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Do nothing
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with earlier work.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }

        // The cancel intent is still queued here; the worker reaches the empty ACTION_CANCEL
        // branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
