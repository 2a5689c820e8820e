/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action and announcing each outcome with a local broadcast.
 * Every status change goes through setStatus, which updates the volatile field and the STATUS
 * entry in a private preferences file, so static helpers can read progress without a service
 * instance. The static loadedPlaylist links the actions: LOAD fills it, EXPAND needs it and
 * replaces it with the expanded playlist, and SAVE writes whatever it holds. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the service and marks the running loader or
 * expander as cancelled.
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
 * Loads, expands and saves playlists on a worker thread and reports the results through local
 * broadcasts. The current status is also stored in shared preferences.
 *
 * Loading and expanding can be cancelled; saving cannot.
 */
public class Audio193323_PlaylistManager extends IntentService 
{	
	/**
	 * Static, so it outlives a single service instance within the process; LOAD and EXPAND write
	 * it, and EXPAND and SAVE read it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker; savePlaylist reuses this same field for its saving
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirrors the persisted STATUS value; broadcastError copies its name into the error intent, so
     * it must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL in onStartCommand and never set back to false here, so every later
     * intent this instance handles is treated as cancelled.
     */
    private volatile boolean cancelled;
    
    public Audio193323_PlaylistManager() 
    {
    	// The name is passed to IntentService, which uses it for its worker thread.
    	super("Audio193323_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent for startService; the extra keys must match the ones
     * onHandleIntent reads exactly.
     */
    static Intent createLoadIntent(final Context context, final String filename) 
    {
    	final Intent intent = new Intent(
    	        "com.solsarix.bible.luther.Audio193323.PlaylistManager.action.LOAD", 
    	        null /* data uri */, 
    	        context, 
    	        Audio193323_PlaylistManager.class);

        // Because max age is always set here, the one-day default in onHandleIntent never applies
        // to intents built by this method.
        intent.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", 
                filename);

        // A max age of 0 means no age limit.
        intent.putExtra(
                "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                0L); 
        
        return intent;
    }
    
    /**
     * Returns the playlist only if the loader was neither cancelled nor failed and the data is
     * fresh enough. Otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING, or
     * with status left at LOADING when the loader cancelled without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
    {
    	Playlist playlist = null;
    	
        // Stored in the field before loading so a CANCEL or onDestroy on the main thread can reach
        // this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before load, so age is measured from the start of the load rather than its
                // end.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
                {
                    // Example: now = 10,000 and timestamp = 4,000 give 6,000 ms, fresh under a
                    // one-day limit of 86,400,000; a timestamp later than now gives a negative
                    // value, which counts as stale unless the limit is 0 or less.
                    final long freshness = now - playlistLoader.timestamp;
                    if ((maxAgeMilliseconds <= 0) || ((freshness >= 0) && (freshness <= maxAgeMilliseconds)))
                    {
                        playlist = playlistLoader.getPlaylist(this); 
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Hand the loaded playlist to the audio service as well.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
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
    
    /**
     * Static and reading the same preferences file that writeStatusPref writes, so UI code can
     * check progress with any ContextWrapper.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.solsarix.bible.luther.Audio193323.PlaylistManager", 
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null)
        {
            final String KEY = "STATUS";

            // A missing key yields UNKNOWN; stored values come from status.name(), so valueOf gets
            // back a constant name.
            if (prefs.contains(KEY))
            {
                final String savedStatus = prefs.getString(
                        KEY, 
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(savedStatus);
            }            
        }
        
        return status;
    }
    
    /**
     * Equals the preferences file name used in this class followed by a dot.
     */
    public static String getPrefsKeyPrefix()
    {
    	return "com.solsarix.bible.luther.Audio193323.PlaylistManager.";
    }
    
    static void setLoadedPlaylist(final Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename falls through to the ERROR_SAVING status and an
     * error broadcast without touching storage.
     */
    private void savePlaylist(final Playlist playlist, 
                              final String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field with one wrapping the playlist; onDestroy leaves it
            // alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the shared failure tail; an IOException falls through
                    // to it instead.
                    return;
                }
                catch (IOException ioe)
                {
                	ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
   }
    
    /**
     * Field and preference are always changed together so the static readers and broadcastError
     * agree.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        writeStatusPref("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent savedIntent = new Intent();
        savedIntent.setAction("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
    
    /**
     * The only shown caller passes "STATUS"; commit writes synchronously on the calling thread.
     */
    private void writeStatusPref(final String key, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(
                "com.solsarix.bible.luther.Audio193323.PlaylistManager", 
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }            
        }
    }
    
    /**
     * Filename and playlist id extras are added only when non-null, so receivers must handle their
     * absence.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            errorIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
    /**
     * Reads the persisted status, not the field, so it reflects the last state written by any
     * instance.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Whether the stored status is loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Whether the stored status is saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        // Every broadcast method uses this manager, which is why it is created in onCreate before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is not cancelled, matching the rule that saving
        // cannot be cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null))
        {
            if ((playlistLoader.isRunning()) || 
                (playlistLoader.isPending()))
            {
                // The loader is cancelled by writing its state field directly, whereas the
                // expander offers cancel().
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // request cancellation
            }
        }
        if (playlistExpander != null)
        {
            if ((playlistExpander.isRunning()) ||
                (playlistExpander.isPending()))
            {
                playlistExpander.cancel(); 
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	Playlist playlist = null;
    	
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if ("com.solsarix.bible.luther.Audio193323.PlaylistManager.action.LOAD".equals(action))
            {
            	// 24 × 60 × 60 × 1000 = 86,400,000 fits in an int; it is widened to long and used
            	// only if the intent has no max-age extra.
            	final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
            	
            	// LOADING is written before validation, so even a rejected request passes through
            	// LOADING before ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
                final long maxAgeMilliseconds = intent.getLongExtra(
                        "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        MILLIS_PER_DAY);
                
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                playlist = loadPlaylist(filename, maxAgeMilliseconds);
                
                // Cancellation is tested first, so a load that returned a playlist after CANCEL
                // still reports CANCELLED_LOADING and does not update loadedPlaylist.
                if ((cancelled) || 
                	((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                	((playlistExpander != null) && (playlistExpander.isCancelled())))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                	if (playlist != null)
                	{
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so receivers calling getLoadedPlaylist get this
                        // playlist.
                        loadedPlaylist = playlist;

                        loadedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);                    
                        loadedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                	}
                	return;
                }
                else
                {
                    // The STATUS extra carries what loadPlaylist left: NOT_FOUND, STALE,
                    // ERROR_LOADING, or LOADING when the loader stopped by cancellation.
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
                    errorIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(errorIntent);
                    return;
                }
            }
            else if ("com.solsarix.bible.luther.Audio193323.PlaylistManager.action.EXPAND".equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING); 
            	
                // This local shadows the static field; EXPAND fails unless a LOAD or
                // setLoadedPlaylist has already run in this process.
                final Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String loadedPlaylistId = loadedPlaylist.id;
                
                // All four ids default to 0; getStringArray throws Resources.NotFoundException for
                // an id that names no string array, so callers must supply them.
                final int filesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
                // A null or empty filename turns saving off.
                final boolean saveAfterExpanding = ((filename != null) && (!"".equals(filename)) &&
                	intent.getBooleanExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                
            	// Checked before any resources are read, so a CANCEL delivered earlier stops the
            	// expand without building anything.
            	if (cancelled)
            	{
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
            	}
                else if (loadedPlaylist != null)
            	{
	                final Resources resources = getResources(); 
	                if (resources != null)
	                {
	                    // Stored in the field before the arrays are read, so a CANCEL arriving
	                    // during the build can call cancel() on it.
	                    playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
	                    if (playlistExpander != null)
	                    {
	                    	final String[] loadedFiles = resources.getStringArray(filesResId);
	                    	final String[] titles = resources.getStringArray(titlesResId);
	                    	final String[] descriptions = resources.getStringArray(descriptionsResId);
	                    	final String[] trackTypeNames = resources.getStringArray(trackTypesResId);                        
	                    	
	                        // The four arrays are passed side by side; addTracks receives them in
	                        // this order.
	                        playlist = playlistExpander.addTracks(loadedFiles, titles, descriptions, trackTypeNames).build();
	                    }
	                }
            	}
	            
                if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // The audio service receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.solsarix.bible.luther.Audio193323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Writes the static field, so the expanded playlist replaces the loaded
                        // one and a later SAVE stores the expanded version.
                        this.loadedPlaylist = playlist;
                        
                        expandedIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Runs after the expanded broadcast, so listeners see EXPANDED first and then
                    // SAVING followed by SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                    
                    return;
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            }
            else if ("com.solsarix.bible.luther.Audio193323.PlaylistManager.action.SAVE".equals(action))
            {
            	// savePlaylist sets SAVING again; with no loaded playlist it ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
                final Playlist loadedPlaylist = getLoadedPlaylist();
                final String loadedFilename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
                
                savePlaylist(loadedPlaylist, loadedFilename);
            }
            
            else if ("com.solsarix.bible.luther.Audio193323.PlaylistManager.action.CANCEL".equals(action))
            {
            	// Cancellation is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Handles CANCEL as soon as it is delivered, before the queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // Runs on the main thread when the intent arrives, so the flag and cancel requests take
        // effect while the worker is still busy with an earlier intent.
        if ((intent != null) && ("com.solsarix.bible.luther.Audio193323.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
        	cancelled = true;
        	if (playlistLoader != null)
        	{
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // request cancellation
        	}
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation requests for
            // a loader or expander still running.
            stopSelf();
        }
        // Calling super queues the CANCEL intent as well; onHandleIntent then receives it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

 }
