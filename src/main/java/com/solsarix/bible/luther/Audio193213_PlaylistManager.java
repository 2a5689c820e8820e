/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread and
 * answers each request with a local broadcast. onHandleIntent dispatches on the intent action:
 * LOAD reads a file through loadPlaylist, EXPAND builds a new playlist from four string-array
 * resources using the statically held loadedPlaylist as source, and SAVE writes that static
 * playlist out. Every status change goes through setStatus, which also persists it to shared
 * preferences, so the static readStatus and is… helpers can query progress without a service
 * instance. CANCEL is acted on in onStartCommand on the main thread: it sets the cancelled flag
 * and cancels the current loader or builder, which the worker thread checks once its step returns.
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

public class Audio193213_PlaylistManager
    extends IntentService
{
    /**
     * Last value passed to setStatus. It is volatile because onDestroy and onStartCommand read it
     * on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this service
     * instance also reports a cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Static so the playlist outlives this service instance. LOAD and EXPAND replace it, EXPAND
     * and SAVE read it, and other components use getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * A new loader replaces this on every load and every save, so onDestroy and CANCEL only ever
     * reach the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    private LocalBroadcastManager broadcastManager;
    

    public Audio193213_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio193213_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Get a broadcast manager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // Stop any loader or expander work that is still in progress,
        // unless a playlist is being saved.
        
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                // We're NOT saving a playlist, so it's OK to cancel.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // CANCEL has to be handled here because IntentService queues intents, and
            // onHandleIntent would only see this one after the running work had finished.
            if (PlaylistManagerAction.CANCEL.equals(action))
            {
                cancelled = true;
                
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        
        // Also queues CANCEL for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (PlaylistManagerAction.LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(PlaylistManagerExtra.FILENAME);

                // Falls back to one day when the extra is absent. createLoadIntent passes 0, which
                // switches the age check in loadPlaylist off.
                long maxAge = intent.getLongExtra(
                        PlaylistManagerExtra.MAX_AGE_MILLISECS,
                        PlaylistManagerDefaults.MAX_EXTERNAL_PLAYLIST_AGE_MILLISECS);

                // A missing or empty filename fails at once with ERROR_LOADING. The filename extra
                // is added to the error broadcast only when it is non-null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked after loading and wins over a non-null result. The
                    // expander check also catches a builder that an earlier EXPAND left cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PlaylistManagerBroadcast.NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Gives the reason for the null result: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(PlaylistManagerExtra.STATUS, status.name());
                        broadcastIntent.putExtra(PlaylistManagerExtra.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else if (playlist != null)
                    {
                        // Keep the loaded playlist statically for later access.
                        loadedPlaylist = playlist;
                       
                        // Notify any listener, passing the playlist id along.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PlaylistManagerBroadcast.PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PlaylistManagerExtra.FILENAME, filename);
                        broadcastIntent.putExtra(PlaylistManagerExtra.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (PlaylistManagerAction.EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Reads the static field once so that a concurrent setLoadedPlaylist cannot swap
                // the source part-way through.
                Playlist sourcePlaylist = loadedPlaylist;

                // EXPAND needs a prior successful LOAD or setLoadedPlaylist. Without one, the
                // error broadcast carries neither a filename nor an id.
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    Playlist playlist = null;
                    String sourcePlaylistId = sourcePlaylist.id;

                    // Resource ids of the string arrays holding the track details.
                    int filesId = intent.getIntExtra(PlaylistManagerExtra.FILES_RES_ID, 0);
                    // All four ids must be supplied. The 0 default is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int titlesId = intent.getIntExtra(PlaylistManagerExtra.TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(PlaylistManagerExtra.DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(PlaylistManagerExtra.TRACK_TYPES_RES_ID, 0);
                        
                    String filename = intent.getStringExtra(PlaylistManagerExtra.FILENAME);
                    // Saving after expansion needs both a non-empty filename and the flag, which
                    // defaults to false.
                    boolean saveAfter = filename != null && !"".equals(filename)
                        && intent.getBooleanExtra(PlaylistManagerExtra.SAVE_AFTER_EXPANDING, false);
                    
                    // Checked before any resources are read, so a CANCEL that arrived while this
                    // intent waited in the queue skips the build.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources res = getResources();
                        
                        if (res != null)
                        {
                            // The builder receives the source playlist's id and name, and is kept
                            // in the field so that CANCEL or onDestroy can stop it.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(typesId);

                                playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    
                    // A cancelled builder takes priority even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }

                    // Broadcast success message.
                    if (playlist != null)
                    {
                        // The order is: status EXPANDED, AudioService notified, broadcast, static
                        // playlist replaced, then the optional save. With saveAfter set, the
                        // status ends as SAVED or ERROR_SAVING rather than EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PlaylistManagerBroadcast.PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Keep the expanded playlist statically for later access.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(
                                PlaylistManagerExtra.PLAYLIST_ID, 
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        if (saveAfter)
                        {
                            // The save runs on this same worker thread. Its SAVING status keeps
                            // onDestroy from cancelling the save loader.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else // if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
            }
            else if (PlaylistManagerAction.SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(PlaylistManagerExtra.FILENAME);
                // Saves whatever is held statically. If nothing is held, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (PlaylistManagerAction.CANCEL.equals(action))
            {
                // Should be handled by onStartCommand
            }
        } // if (intent != null)
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        
        // A fresh loader for each load, stored in the field so that CANCEL and onDestroy can mark
        // it cancelled.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
                // The time is taken before load runs, so the duration of the read does not add to
                // the computed age.
                long currentTimeMillis = System.currentTimeMillis();
                
                loader.load(this, filename);

                // A cancelled loader that has not failed matches neither branch. The status stays
                // LOADING and null is returned, and the caller then sees isCancelled.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = currentTimeMillis - loader.timestamp;

                    // Worked example: with maxAge 86400000 (one day) and a timestamp 30 hours old,
                    // age is 108000000 > maxAge, so the result is STALE and no playlist is
                    // returned. A timestamp in the future gives a negative age and is also STALE.
                    // A maxAge of 0 or less accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        // This is INFORMATIONAL, NOT an error case: do NOT
                        // call setStatus(PlaylistStatus.ERROR_LOADING).
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only this fresh path builds the playlist and notifies AudioService.
                        playlist = loader.getPlaylist(this); 
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass and would otherwise be reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        
        // A null playlist or an empty filename skips straight to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist, so CANCEL can still mark
            // it, but onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                    
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        // Every failure path, including an IOException from save, ends with ERROR_SAVING and an
        // error broadcast that carries the filename.
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set before persisting, so a broadcastError straight after reports the new
        // status.
        status = newStatus;
        
        // Persist the playlist status so that
        // other components can query it.
        saveStatus(PlaylistPrefsKey.STATUS, newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PlaylistManagerBroadcast.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManagerExtra.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    // Reads the last persisted status.
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        
        // Opens the same preferences file that saveStatus writes, so any component of the app can
        // read progress without binding to the service.
        SharedPreferences prefs = context.getSharedPreferences(PlaylistManagerPrefsName.PLAYLIST_MANAGER_PERSISTENT_STATE, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(PlaylistPrefsKey.STATUS))
        {
            // valueOf accepts only enum constant names, and saveStatus writes only value.name().
            currentStatus = PlaylistStatus.valueOf(prefs.getString(
            		PlaylistPrefsKey.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return currentStatus;
    }
    
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(
                PlaylistManagerPrefsName.PLAYLIST_MANAGER_PERSISTENT_STATE,
                Context.MODE_PRIVATE);
                
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows, and a receiver calling readStatus sees it.
                prefsEditor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(PlaylistManagerBroadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, which is how receivers tell cancel,
        // not-found and error cases apart.
        intent.putExtra(PlaylistManagerExtra.STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(PlaylistManagerExtra.FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(PlaylistManagerExtra.PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status rather than the field, which may still hold the value from a run
     * that has already ended.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        
        return (currentStatus == PlaylistStatus.LOADING
            || currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.SAVING
            || currentStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * MAX_AGE_MILLISECS of 0 disables the staleness check, so any loaded file is accepted
     * regardless of its timestamp.
     */
    static Intent createLoadIntent(
        Context context, 
        String filename)
    {
        final Intent loadIntent = new Intent(
            PlaylistManagerAction.LOAD, 
            null, 
            context, 
            Audio193213_PlaylistManager.class);
        loadIntent.putExtra(PlaylistManagerExtra.FILENAME, filename);
        loadIntent.putExtra(PlaylistManagerExtra.MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /**
     * Matches the start of the action and broadcast names. The extra keys use a different prefix.
     */
    public static String getActionPrefix()
    {
		return "com.solsarix.bible.luther.Audio193213.PlaylistManager.";
	}
    
	private static class PlaylistManagerAction
    {
	    public static final String LOAD = "com.solsarix.bible.luther.Audio193213.PlaylistManager.action.LOAD";
	    public static final String EXPAND = "com.solsarix.bible.luther.Audio193213.PlaylistManager.action.EXPAND";
	    public static final String SAVE = "com.solsarix.bible.luther.Audio193213.PlaylistManager.action.SAVE";
	    public static final String CANCEL = "com.solsarix.bible.luther.Audio193213.PlaylistManager.action.CANCEL";
    }
    
	private static class PlaylistManagerBroadcast
    {
	    public static final String NOT_LOADED = "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	    public static final String PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.PLAYLIST_SAVED";
	    public static final String ERROR = "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.ERROR";
	    public static final String PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.PLAYLIST_LOADED";
	    public static final String PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    }
    
    private static class PlaylistManagerExtra
    {
    	public static final String FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
	    public static final String MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
	    public static final String FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
	    public static final String TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
	    public static final String DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	    public static final String TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	    public static final String SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	    public static final String STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
	    public static final String PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
    }
    
    private static class PlaylistPrefsKey
    {
	    public static final String STATUS = "STATUS";
    }    
    
    static class PlaylistManagerPrefsName
    {
    	/**
    	 * The one preferences file shared by saveStatus and readStatus.
    	 */
    	public static final String PLAYLIST_MANAGER_PERSISTENT_STATE = "com.solsarix.bible.luther.Audio193213.PlaylistManager";
    }
    
    /**
     * Used by LOAD when the intent carries no MAX_AGE_MILLISECS extra.
     */
    static class PlaylistManagerDefaults
    {
    	// One day.
    	public static final long MAX_EXTERNAL_PLAYLIST_AGE_MILLISECS = 86400000L;
    }

}
