/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from string-array resources and can then
 * save it, and SAVE writes the current playlist. Each status change is kept in a field and also
 * written to shared preferences, so the static is* queries can answer from any component without
 * holding the service. Results go out as local broadcasts. A loaded or expanded playlist is stored
 * in the static currentPlaylist, which EXPAND and SAVE need to have been set first. CANCEL is
 * handled on the main thread in onStartCommand, which flags the loader and builder that
 * onHandleIntent may be using.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists.
 */
public class Audio193338_PlaylistManager extends IntentService {

    // Parameters for intents sent to this service
    public static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193338.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193338.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193338.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193338.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME =
            "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, onHandleIntent uses one day; zero or a negative value turns off
     * the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays that EXPAND reads with getStringArray; each defaults to 0
     * when missing from the intent.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is also non-empty; that filename then names the file the
     * expanded playlist is saved to.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameters for intents broadcast by this service
    public final static String BROADCAST_PLAYLIST_LOADED =
            "com.solsarix.bible.luther.Audio193338.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.solsarix.bible.luther.Audio193338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the status name in EXTRA_STATUS and, when known, the filename or the playlist id.
     */
    public final static String BROADCAST_ERROR =
            "com.solsarix.bible.luther.Audio193338.PlaylistManager.broadcast.ERROR";
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.solsarix.bible.luther.Audio193338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED =
            "com.solsarix.bible.luther.Audio193338.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Holds a PlaylistStatus name() string, not the enum itself.
     */
    public static final String EXTRA_STATUS =
            "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";

    // Status
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the builder
     * or loader that onHandleIntent is using on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Kept in step with the persisted copy by setStatus; broadcasts read this field for their
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    public Audio193338_PlaylistManager() {
        super("Audio193338_PlaylistManager");
    }

    // Constructor for the intent that sends an instruction to this service to load the playlist with
    // the specified filename, without a maximum file age.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio193338_PlaylistManager.ACTION_LOAD, null, context, Audio193338_PlaylistManager.class);
        intent.putExtra(Audio193338_PlaylistManager.EXTRA_FILENAME, filename);
        // An explicit 0 replaces the one-day default of onHandleIntent, because loadPlaylist
        // checks age only when the limit is positive.
        intent.putExtra(Audio193338_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist with the specified filename from local storage. Return the playlist
     * if successful, or null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Stays null unless the load succeeds and passes the age check.
        Playlist playlist = null;

        // Generate a new playlist loader and attempt to load a playlist.
        loader = new Playlist.PlaylistLoader();
        if(loader == null) {
            return null;
        }
        else {
            try {
                // Record the start time.
                long startTimeMillisecs = System.currentTimeMillis();

                // Load the playlist.
                loader.load(this, filename);

                // If the loader was neither cancelled nor failed, check the age and return the playlist.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age runs from the loader's timestamp to the start of this load. For example,
                    // a start of 10,000 and a timestamp of 4,000 give 6,000, which with a limit of
                    // 5,000 is STALE. A timestamp later than the start gives a negative age, which
                    // is also STALE.
                    long ageMillisecs = startTimeMillisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The audio service receives the playlist before the caller stores it in
                    // currentPlaylist and broadcasts it.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfex) {
                // If the file can't be found, then set the status to not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled loader sets no status here, so the caller's LOADING status remains.
            return playlist;
        }
    }

    /**
     * Reads the status persisted by putStatusPref and defaults to UNKNOWN when the key is missing.
     * A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file name must match the one used in putStatusPref.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.solsarix.bible.luther.Audio193338.PlaylistManager", MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Matches the start of the ACTION_ and BROADCAST_ names, but not the EXTRA_ names, which use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.solsarix.bible.luther.Audio193338.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio193338_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified filename.
     * @param playlist The playlist to save.
     * @param filename The name of the file to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Make sure the parameters are valid.
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Update the status.
            setStatus(PlaylistStatus.SAVING);

            // Create a new playlist loader object. The loader will be used to save the playlist.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                // Save the playlist.
                try {
                    // On IOException the method returns after the error broadcast, so SAVED is
                    // never set and no saved broadcast is sent.
                    loader.save(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            }
        } else {
            // Reached with a null playlist, for instance SAVE before anything was loaded, or with
            // a null or empty filename.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the playlist manager's status to the specified value, and stores it in the shared preferences.
     * @param newStatus The status to assign to the playlist manager.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so that a broadcast sent right after carries the new status; the
        // persisted copy serves the static queries.
        status = newStatus;
        putStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Tell the media player activity that the playlist was saved.
        Intent intent = new Intent();
        intent.setAction(Audio193338_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio193338_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a static query made right after setStatus already sees the
     * new value. It blocks the caller, which here is the worker thread.
     */
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences.Editor editor;
        SharedPreferences preferences = getSharedPreferences("com.solsarix.bible.luther.Audio193338.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && (editor = preferences.edit()) != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    /**
     * EXTRA_STATUS comes from the field, so callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio193338_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio193338_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio193338_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio193338_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist, or null if the current playlist has not yet been generated, loaded, or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist is being built, or false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // The static queries read the persisted status, so they work whether or not a service
        // instance exists. A status written earlier stays until the next setStatus.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being loaded or expanded, or false otherwise.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being saved or expanded, or false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast method depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone. A pending or running load is marked cancelled, so
        // loadPlaylist does not accept its result.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // On success, LOAD replaces currentPlaylist and sends PLAYLIST_LOADED; otherwise ERROR
            // or PLAYLIST_NOT_LOADED carries the reason.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes precedence over a loaded playlist: a playlist loaded just
                // before CANCEL is dropped and CANCELLED_LOADING is reported. The builder check
                // also sees a builder left over from an earlier EXPAND in this instance.
                if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio193338_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get this playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(Audio193338_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast.putExtra(Audio193338_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio193338_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is STALE, NOT_FOUND or ERROR_LOADING here.
                    broadcast.putExtra(Audio193338_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on currentPlaylist, so a LOAD, an earlier EXPAND or
                // setCurrentPlaylist must have set it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist selectedPlaylist = currentPlaylist;
                if (selectedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // The id is kept before selectedPlaylist is cleared, so error broadcasts can
                    // still name the source playlist.
                    final String selectedPlaylistId = selectedPlaylist.id;
                    final Playlist sourcePlaylist = selectedPlaylist;
                    Resources resources = null;
                    // From here on, selectedPlaylist holds the expanded result and stays null if
                    // no result is built.
                    selectedPlaylist = null;
                    int filesResId = intent.getIntExtra(Audio193338_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio193338_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio193338_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio193338_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty or missing filename turns off saving.
                    boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, selectedPlaylistId);
                        return;
                    }
                    else {
                        Playlist playlist = sourcePlaylist;
                        if (playlist != null && (resources = getResources()) != null) {
                            // The new playlist keeps the source's id and name; only its tracks
                            // come from the resources.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (builder != null) {
                                // The four arrays come from the resource ids in the intent and are
                                // handed together to addTracks.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                                selectedPlaylist = builder.addTracks(files, titles,
                                        descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    // A builder cancelled during the build wins over any result, so the expanded
                    // playlist is discarded.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, selectedPlaylistId);
                        return;
                    }
                    else if (selectedPlaylist != null) {
                        // The audio service receives the expanded playlist; currentPlaylist is
                        // replaced only afterwards.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service that expansion has finished.
                        AudioService.onPlaylistExpanded(selectedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, selectedPlaylistId);
                        return;
                    }
                    if (selectedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio193338_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // As in LOAD, currentPlaylist is replaced before the broadcast, so
                        // receivers read the expanded playlist.
                        currentPlaylist = selectedPlaylist;
                        broadcastIntent.putExtra(Audio193338_PlaylistManager.EXTRA_PLAYLIST_ID, selectedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs in the same intent, so the status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(selectedPlaylist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes currentPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            // Cancelling is handled in onStartCommand.
            else if(ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Runs on the main thread when the intent arrives, so a load or expansion already running
        // on the worker thread sees the cancel at once instead of waiting for the queue to reach
        // it. The cancelled flag is never reset in this instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and its onHandleIntent branch does nothing.
        return super.onStartCommand(intent, flags, id);
    }

}
