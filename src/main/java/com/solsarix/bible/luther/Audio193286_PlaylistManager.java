/*
 * Runs playlist work on the IntentService's single worker thread. onHandleIntent dispatches on the
 * intent action to load a playlist from a file, expand the cached playlist with tracks from
 * string-array resources, or save the cached playlist to a file. Each step records a
 * PlaylistStatus both in the volatile status field and in private shared preferences, so other
 * components can query progress through the static getStatus helpers without binding to the
 * service. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * Expand and save read the static playlist cache that a load or expand fills, so one of those must
 * come first, while a cancel intent is caught in onStartCommand before it is queued.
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

/**
 * An {@link IntentService} subclass for managing the loading, expansion and
 * saving of playlists.
 */
public class Audio193286_PlaylistManager extends IntentService {

    /**
     * Ends with a dot so action and broadcast names can be appended; the shared preferences file
     * name is this prefix with the trailing dot cut off.
     */
    private static final String PREFIX = "com.solsarix.bible.luther.Audio193286.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.solsarix.bible.luther.PlaylistManager.extra.";

    /**
     * Key under which storeStatus writes the status enum name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    // Broadcasts
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    // Extras - general
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Extras - loading
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // One day
    private static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    // Extras - expanding
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue
     * drains; holds the last loaded or expanded playlist, which later expand and save requests
     * read.
     */
    private static Playlist cachedPlaylist = null;

    // Other stuff
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile; nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so onDestroy and a cancel act on whichever loader ran
     * last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created for each expand request and cancelled from the main thread by onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio193286_PlaylistManager(){
        // IntentService uses this name for its worker thread.
        super("Audio193286_PlaylistManager");
    }

    /**
     * Create an intent to instruct this service to load a playlist from a
     * file.
     * 
     * @param context
     *            The context.
     * @param filename
     *            The name of the file containing the playlist.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio193286_PlaylistManager.ACTION_LOAD, null, context,
        Audio193286_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 means no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load playlist from the specified file and return it.
     * 
     * @param filename
     *            The name of the file containing the playlist.
     * @param maxAgeMillis
     *            The maximum age of playlist to be loaded (in milliseconds).
     * @return The playlist we loaded or null if it was older than
     *         {@code maxAgeMillis} or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age does not include load time; a
                // timestamp later than now gives a negative age, which counts as stale whenever an
                // age limit applies.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader is cancelled or fails without an exception, no playlist is
                // returned; a cancel leaves the status LOADING, a failure sets ERROR_LOADING.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a playlist stamped 90000000 ms
                    // before now, the age exceeds the limit, the status becomes STALE and null is
                    // returned; with maxAgeMillis 0 the age is never checked.
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist; caching and the loaded
                        // broadcast are left to onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Accessors

    /**
     * Get prefix for this class.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Get cached playlist.
     */
    static Playlist getCurrentPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Set playlist cache.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Return true if service is expanding a playlist.
     */
    static boolean isExpanding(android.content.ContextWrapper clientContext) {
        return PlaylistStatus.EXPANDING == getStatus(clientContext);
    }

    /**
     * Return true if service is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(
            android.content.ContextWrapper clientContext) {
        // A single read serves both comparisons, so they test the same stored value.
        PlaylistStatus status = getStatus(clientContext);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Return true if service is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(
            android.content.ContextWrapper clientContext) {
        PlaylistStatus status = getStatus(clientContext);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Retrieve status value from shared preferences.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper clientContext) {
        // Returned as is when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Opens the same preferences file that storeStatus writes, so the service and any client
        // context in the app see one stored status.
        SharedPreferences prefs = clientContext.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String value = prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }

        return status;
    }

    // App lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent from onHandleIntent and the helpers relies on this being set before
        // an intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left alone, so destroying the service does not
        // mark a save as cancelled; otherwise a running or pending loader is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Empty defaults for the error broadcasts; each action overwrites them with values from
        // the intent or the cached playlist.
        String playlistId ="";
        String filename = "";

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the extras are read, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		EXTRA_MAX_AGE_MILLISECS_DEFAULT);

                Playlist playlist = null;
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over the result: even a playlist that did load is neither
                    // cached nor broadcast, and CANCELLED_LOADING goes out as an error.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // Cached before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist already see the new playlist.
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Playlist was stale, missing or could not be read
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist cached by an earlier load or expand; with nothing cached
                // it fails as ERROR_EXPANDING with an error broadcast that carries no ids.
                Playlist playlist = Audio193286_PlaylistManager.cachedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is absent, and getStringArray throws
                    // Resources.NotFoundException for an id naming no array, so all four ids must
                    // be supplied.
                    int filesResId = intent.getIntExtra(
                    		EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                    		EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                    		EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                    		EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the filename is not null or empty.
                    boolean saveAfterExpanding = filename != null && !"".equals(filename) ? intent
                            .getBooleanExtra(
                            		EXTRA_SAVE_AFTER_EXPANDING,
                                    false) : false;

                    Playlist expandedPlaylist = null;

                    // Catches a cancel that arrived before building started; the return skips the
                    // rest of the handler.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] filenames = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building outranks a built result, so a cancelled expansion
                    // is neither cached, broadcast nor saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, then the cache is replaced and the expanded
                        // broadcast sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast expanded playlist

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the cache means a later save request writes the expanded
                            // version rather than the loaded one.
                            Audio193286_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // True only when the intent held a non-empty filename and the save flag;
                        // savePlaylist then sets SAVING, SAVED or ERROR_SAVING and sends its own
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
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
                // savePlaylist sets SAVING again and turns a null cache or an empty filename into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(cachedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing -- service was cancelled by onStartCommand() and
                // the variable cancelled was set to true.
            }
        }
    }

    /**
     * Broadcast an error message using the supplied filename and playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Callers set the status before calling, so its name tells receivers which operation
        // failed and how.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // A null argument leaves that extra out of the intent instead of storing null.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, so a
        // cancel reaches a running load or expand instead of waiting in the queue behind it.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // The cancel intent is still passed to IntentService below, so it gets queued and
            // later reaches the empty CANCEL branch.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save the specified playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Every path except a successful save falls through to ERROR_SAVING: a null playlist, a
        // null or empty filename, or an IOException from save.
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Reuses the loader field, so during a save onDestroy finds this loader with the
                // status SAVING and leaves it uncancelled.
                playlistLoader = new Playlist.PlaylistLoader(
                        playlist);
                if (playlistLoader == null) {
                    return;
                }
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcast playlist saved.
     */
    private void broadcastPlaylistSaved(String filename) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Set the current status and store it in shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first for this service's own broadcasts, then persisted for clients
        // that read only shared preferences.
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    /**
     * Put status value under the given key in shared preferences and save them.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
        		PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next broadcast goes out.
                editor.commit();
            }
        }
    }

   }
