/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a stored file into
 * memory, EXPAND adds tracks from four string-array resources to the in-memory playlist, and SAVE
 * writes the in-memory playlist to a file. Each step records its progress through setStatus, which
 * keeps the status in a field and also commits it to shared preferences, so static helpers such as
 * isLoadingOrExpanding can read it from any component. Results go out as local broadcasts, and the
 * loaded or expanded playlist sits in a static field shared with getCurrentPlaylist and
 * setCurrentPlaylist. A CANCEL intent acts at once in onStartCommand on the main thread, flagging
 * the loader and expander that the worker checks once each operation returns.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193216_PlaylistManager extends IntentService {

    // Name of the shared preferences holding the task status
    private final static String PREFS_NAME = "com.solsarix.bible.luther.Audio193216.PlaylistManager";

    // Key of the task status in shared preferences
    private final static String STATUS_KEY = "STATUS";

    // Actions
    static class Action
    {
        /**
         * Action names are PREFS_NAME plus ".action" and a suffix, so each starts with
         * getPackagePrefix().
         */
        private final static String PREFIX  = "com.solsarix.bible.luther.Audio193216.PlaylistManager.action";
        final static String CANCEL          = PREFIX + ".CANCEL";
        final static String EXPAND          = PREFIX + ".EXPAND";
        final static String LOAD            = PREFIX + ".LOAD";
        final static String SAVE            = PREFIX + ".SAVE";	
    }
    
    // Broadcasts
    static class Broadcast
    {
        private final static String PREFIX  = "com.solsarix.bible.luther.Audio193216.PlaylistManager.broadcast";
        final static String ERROR           = PREFIX + ".ERROR";
        final static String PLAYLIST_EXPANDED = PREFIX + ".PLAYLIST_EXPANDED";
        final static String PLAYLIST_LOADED = PREFIX + ".PLAYLIST_LOADED";
        final static String PLAYLIST_NOT_LOADED = PREFIX + ".PLAYLIST_NOT_LOADED";
        final static String PLAYLIST_SAVED  = PREFIX + ".PLAYLIST_SAVED";
    }
        
    // Extras
    static class Extra
    {
        /**
         * Extra keys use their own root, which does not start with getPackagePrefix().
         */
        private final static String PREFIX       = "com.solsarix.bible.luther.PlaylistManager.extra";
        final static String DESCRIPTIONS_RES_ID  = PREFIX + ".DESCRIPTIONS_RES_ID";
        final static String FILENAME             = PREFIX + ".FILENAME";
        final static String FILES_RES_ID         = PREFIX + ".FILES_RES_ID";
        final static String MAX_AGE_MILLISECS    = PREFIX + ".MAX_AGE_MILLISECS";
        final static String PLAYLIST_ID          = PREFIX + ".PLAYLIST_ID";
        final static String SAVE_AFTER_EXPANDING = PREFIX + ".SAVE_AFTER_EXPANDING";
        final static String STATUS               = PREFIX + ".STATUS";
        final static String TITLES_RES_ID        = PREFIX + ".TITLES_RES_ID";
        final static String TRACK_TYPES_RES_ID   = PREFIX + ".TRACK_TYPES_RES_ID";
    }
    
    /**
     * Set only by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;  	// Flag indicating we were cancelled
    /**
     * Static, so it outlives each service instance; an IntentService stops itself once its queue
     * is empty, and the next instance still sees this playlist.
     */
    private static Playlist currentPlaylist; // In-memory copy of current playlist
    /**
     * Held in a field so that onStartCommand and onDestroy can cancel an expansion from the main
     * thread.
     */
    private volatile Playlist.PlaylistBuilder expander; // Playlist expander
    /**
     * Replaced by every load and every save, and read from the main thread to cancel the work in
     * progress.
     */
    private volatile Playlist.PlaylistLoader loader; // Playlist loader
    private LocalBroadcastManager broadcastManager; // Broadcast manager
    
    // Last reported status of this task
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  
    
    public Audio193216_PlaylistManager()
    {
        super("Audio193216_PlaylistManager");
    }
    
    /**
     * Creates an Intent that loads a stored playlist file.
     * @param filename - The name of the playlist file.
     * @return The action intent. 
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Targets this service explicitly, so startService delivers it to onHandleIntent.
        Intent action = new Intent(Action.LOAD, null, context, Audio193216_PlaylistManager.class);
        action.putExtra(Extra.FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads; an intent without this extra would get a one-day limit from onHandleIntent
        // instead.
        action.putExtra(Extra.MAX_AGE_MILLISECS, (long)0);
        return action;
    }

    /**
     * Synchronously loads a stored playlist file into memory.
     * @param filename - The name of the playlist file.
     * @param maxAgeMillis - The maximum age in milliseconds the file can be before it is considered too old to load.
     * @return A Playlist object if it was loaded, null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        PlaylistStatus status;
        Playlist playlist = null;
        // Stored in the field rather than a local so a cancel from the main thread can reach this
        // load.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so age is measured from when the request
                // began. Example: maxAgeMillis 86400000 (one day) and a file stamped two days
                // earlier give age 172800000, which exceeds the limit, so the status becomes STALE
                // and null is returned.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader is cancelled during open, this returns null and leaves status at
                // LOADING. If it fails, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = timestamp - loader.timestamp;
                    // A negative age means the file's stamp lies after the current clock; that
                    // also counts as stale, but only when a limit is set.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService.onPlaylistLoaded runs before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                
            }
            catch (FileNotFoundException err)
            {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; Java requires
                // this catch to come before IOException, its superclass.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            }
            catch (IOException err)
            {
                err.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the current status of this playlist manager task.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // With no stored value the result is UNKNOWN; valueOf throws IllegalArgumentException if
        // the stored text names no PlaylistStatus constant, so only names written by
        // saveStatusToPrefs belong under STATUS_KEY.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY))
        {
            String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    /**
     * Returns the prefix shared by this service's action and broadcast names.
     */
    public static String getPackagePrefix()
    {
        // Action and broadcast names are PREFS_NAME plus ".action" or ".broadcast", so all of them
        // begin with this string.
        return PREFS_NAME + ".";
    }
    
    /**
     * Sets the in-memory, current playlist object to the one supplied.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // EXPAND copies this field into a local when it starts, so a swap made here during an
        // expansion affects only later requests.
        currentPlaylist = playlist;
    }
    
    /**
     * Saves the supplied deserialized Java Playlist object to the storage location indicated by the supplied filename.
     * @param playlist - The Playlist object to save. 
     * @param filename - The name of the playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = true;
        PlaylistStatus status;
        // A null playlist or a null or empty filename skips the save and falls through to the
        // error path with success false.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                // SAVED is recorded before the broadcast, so a receiver that calls readStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                success = true;
            }
            catch (IOException err)
            {
                err.printStackTrace();
                success = false;
            }
        }
        else
            success = false;
        
        if (!success)
        {
            status = PlaylistStatus.ERROR_SAVING;
            // Status is set before broadcastError because that method copies the status field into
            // the STATUS extra.
            setStatus(status);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Send a broadcast saying the playlist has been saved.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(Broadcast.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Saves the supplied playlist status to shared preferences.
     */
    private void saveStatusToPrefs(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so readStatus in another component
                // sees the new value as soon as setStatus returns; every setStatus call comes from
                // onHandleIntent on the worker thread, so the blocking write does not stall the
                // main thread.
                editor.commit();
            }
        }
    }
    
    /**
     * Sets the current status to a given value and saves it to preferences.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusToPrefs(STATUS_KEY, status);
    }
    
    /**
     * Sends a broadcast saying that an error occurred.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status the caller set just beforehand, which tells receivers which operation
        // failed and how.
        intent.putExtra(Extra.STATUS, status.name());
        if (filename != null)
            intent.putExtra(Extra.FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns the Playlist object that's loaded into memory.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns true if the status of this IntentService task is expanding; false otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted value, so it works from any component without a reference to the
        // service instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);    
    }
    
    /**
     * Returns true if the status of this IntentService task is loading or expanding; false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
   
    /**
     * Returns true if the status of this IntentService task is saving or expanding; false otherwise.
     */   
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);    
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because every broadcast path uses it, and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Performs cleanup before the service is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // The loader also performs saves, so it is cancelled only when no save is in progress,
        // letting a file write finish.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // The expander is cancelled whatever the status.
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        
        super.onDestroy();
    }
    
    /**
     * Handles this IntentService task.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Load playlist
            if (Action.LOAD.equals(action))
            {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Extra.FILENAME);
                long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals counts, even one that arrived after
                    // loadPlaylist returned a result; the loaded playlist is then dropped and
                    // never made current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {                      
                        // Broadcast result
                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(Broadcast.PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers that call getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra(Extra.FILENAME, filename);
                            intent2.putExtra(Extra.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else
                    {
                        // Broadcast result
                        Intent intent2 = new Intent();
                        intent2.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra(Extra.STATUS, status.name());
                        intent2.putExtra(Extra.FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    return;
                }
                else
                {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expand playlist
            else if (Action.EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                // Copied to a local at the start so a concurrent setCurrentPlaylist cannot change
                // the playlist mid-expansion; its id is kept for the error broadcasts below.
                Playlist currentPlaylist = Audio193216_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    String currentPlaylistId = currentPlaylist.id;
                    // Cache input params
                    int sourceFilesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    int sourceTitlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    int sourceDescriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    int sourceTrackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    String destFilename = intent.getStringExtra(Extra.FILENAME);
                    // Saving happens only when a non-empty destination filename was given,
                    // whatever SAVE_AFTER_EXPANDING says.
                    boolean saveAfterExpanding = false;
                    if (destFilename != null && !"".equals(destFilename))
                        saveAfterExpanding = intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                    
                    // Catches a cancel that arrived before building starts.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    // Expand the playlist
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Seeded with the current playlist's id and name; kept in the field so
                            // a CANCEL can reach it while it builds.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null)
                            {
                                // Retrieve resource arrays
                                String[] files = resources.getStringArray(sourceFilesResId);
                                String[] titles = resources.getStringArray(sourceTitlesResId);
                                String[] descriptions = resources.getStringArray(sourceDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(sourceTrackTypesResId);
                                
                                // Add the new tracks and build the expanded playlist
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancelled?
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        // Order: status EXPANDED, notify AudioService, replace the current
                        // playlist and broadcast, then optionally save; the save moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast result
                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(Broadcast.PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio193216_PlaylistManager.currentPlaylist = playlist;
                            intent2.putExtra(Extra.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(playlist, destFilename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    
                    return;
                }
                else
                {
                    // With no playlist in memory, from no load yet or from
                    // setCurrentPlaylist(null), there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save playlist
            else if (Action.SAVE.equals(action))
            {
                // Saves whatever playlist is current at this moment; with none loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(Extra.FILENAME));
            }
            // Cancel current task
            else if (Action.CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as startService is called, before the base class queues
        // the intent, so a CANCEL reaches a task that onHandleIntent is still running.
        if (intent != null)
        {
            String action = intent.getAction();
            if (Action.CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service also leads to onDestroy, which flags the loader and
                // expander again.
                stopSelf();
            }
        }
        // CANCEL is still handed to the base class and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
