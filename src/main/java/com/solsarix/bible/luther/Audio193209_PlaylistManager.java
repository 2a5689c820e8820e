package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each request serially on one worker thread. The current status lives in a field and in
 * shared preferences, so other components can read it through readStatus without a reference to
 * the service.
 */
public class Audio193209_PlaylistManager extends IntentService {

    // PlaylistManager actions
    private static final String ACTION = getActionPrefix() + "action.";

    private static final String ACTION_LOAD = ACTION + "LOAD";
    private static final String ACTION_EXPAND = ACTION + "EXPAND";
    private static final String ACTION_SAVE = ACTION + "SAVE";
    private static final String ACTION_CANCEL = ACTION + "CANCEL";

    // Broadcast actions
    private static final String BROADCAST_ACTION = getActionPrefix() + "broadcast.";

    private static final String PLAYLIST_LOADED_ACTION = BROADCAST_ACTION + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_ACTION + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = BROADCAST_ACTION + "PLAYLIST_SAVED";
    private static final String ERROR_ACTION = BROADCAST_ACTION + "ERROR";

    // Shared preferences constants
    private static final String PREFS_NAME = "com.solsarix.bible.luther.Audio193209.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    // Extras (for Intents)
    private static final String EXTRA = "com.solsarix.bible.luther.PlaylistManager.extra.";

    // the playlist filename
    private static final String EXTRA_FILENAME = EXTRA + "FILENAME";

    // max age in milliseconds before the playlist is considered stale
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";

    // the playlist id
    private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

    // the current status of the service
    private static final String EXTRA_STATUS = EXTRA + "STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

    // Static fields
    private static Playlist currentPlaylist;

    // Instance fields
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    // set when a cancel action arrives
    private volatile boolean cancelled;

    // actual status of the service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return "com.solsarix.bible.luther.Audio193209.PlaylistManager.";
    }

    // Return the saved playlist status
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the status from the shared preferences
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String name = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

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

    public Audio193209_PlaylistManager() {
        super("Audio193209_PlaylistManager");
    }

    /**
     * Max age 0 turns the staleness check off, so a file of any age loads. This overrides the
     * one-day default that applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio193209_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // interrupt the loader if no save is in progress and it is still working
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // interrupt the builder if it is still working
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        // Call the super IntentService method
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Get the action
        String action = intent.getAction();

        // Load action
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // Get the filename and max age (one day by default)
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms = 24 × 60 × 60 × 1000, one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // Return immediately if the filename is not set
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }

            // Get the 'current' playlist for any expanding, or another load
            Playlist loadedPlaylist = loadPlaylist(filename,maxAge);

            // Broadcast the playlist if it loaded and wasn't cancelled
            if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
            }
            else if (loadedPlaylist != null) {
                // Status is not set here; loadPlaylist already left it at FRESH.
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
            else {
                // Send a broadcast indicating that the playlist didn't load
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        // Expand action
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;

            // Get the 'current' playlist
            Playlist playlist = currentPlaylist;

            // Nothing to expand without a current playlist
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
                return;
            }
            // Kept so error broadcasts can name the playlist even if the builder fails.
            String playlistId = playlist.id;

            // Get the files, titles, descriptions and track types res ids
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // Get the filename and save-after-expand flag
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename turns saving off.
            boolean saveAfterExpanding = (filename == null || "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,playlist.id);
                return;
            }
            else if (playlist != null) {
                // Get the application resources
                Resources resources = getResources();

                if (resources != null) {
                    // Try to create the playlist builder
                    builder = new Playlist.PlaylistBuilder(playlist.id,playlist.name);
                    if (builder != null) {
                        // Load the files/titles/descriptions/types resources as arrays
                        String[] filesArray = resources.getStringArray(filesId);
                        String[] titlesArray = resources.getStringArray(titlesId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesId);

                        // Expand to the list of track metadata
                        Playlist.PlaylistBuilder expander = builder;
                        expandedPlaylist = expander.addTracks(filesArray,titlesArray,descriptionsArray,trackTypesArray).build();
                    }
                }
            }

            // Cancellation wins over a built playlist, as in the load branch.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,playlistId);
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // apply the playlist to the audio service
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // broadcast this expanded playlist
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(expandedIntent);

                // Saving happens after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
                // before the saved or error broadcast.
                if (saveAfterExpanding) {
                    // save the expanded playlist list if required
                    savePlaylist(expandedPlaylist,filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,playlistId);
            }
        }
        // Save action
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // save the current playlist
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist,filename);
        }
        // Cancel action
        else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    /**
     * Cancel must act here on the calling thread. Passed to onHandleIntent, it would wait behind
     * the running load or expand, which it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process the cancel action
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // set cancelled before attempting to stop any operations
            cancelled = true;

            // interrupt the loader
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // interrupt the builder
            if (builder != null) {
                builder.cancel();
            }

            // stop the service immediately (skips any more queued intents)
            stopSelf();
        }
        // Call the super method, which queues the intent for onHandleIntent()
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * interrupted after the header.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // create the loader
        loader = new Playlist.PlaylistLoader();

        // Get the reader
        Playlist.PlaylistLoader reader = loader;
        if (reader != null) try {
            // The time is taken before the header read, so a slow read cannot push the age past
            // the limit.
            long now = System.currentTimeMillis();
            // Only the header is read first, so a stale file is rejected without reading the whole
            // playlist.
            loader.load(this, filename);

            // don't read anything if the loader was cancelled or interrupted
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // A timestamp in the future (negative age) also counts as stale. Example: maxAge
                // 86400000 and a header written 25 h ago gives age 90000000, so the playlist is
                // STALE and null is returned.
                if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                    // expired;
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Read the playlist file
                    playlist = loader.getPlaylist(this);

                    // Set the transient status
                    setStatus(PlaylistStatus.FRESH);

                    // apply this playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null list or a null or empty filename skips the write and reports ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // create the loader
            loader = new Playlist.PlaylistLoader(list);

            // Get the writer
            Playlist.PlaylistLoader saver = loader;
            if (saver == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // only broadcast this if saved to disk
                broadcastPlaylistSaved(filename);

                // Return early
                return;
            }
            catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Every status change is written through to the preferences, so readStatus reflects it as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Save the status
        saveStatus(PREF_STATUS,newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Create the intent
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the filename as extra
        intent.putExtra(EXTRA_FILENAME, filename);

        // Send the broadcast
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Get the preferences
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            // Get the editor
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());

                // Write the preferences
                editor.commit();
            }
        }
    }

    /**
     * The current status field goes into the broadcast, so callers must call setStatus before
     * calling this.
     */
    private void broadcastError(String filename, String id)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // add the status
        errorIntent.putExtra(EXTRA_STATUS,status.name());

        // add the filename if available
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        // add the playlist id if available
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        // Send the broadcast
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }
}
