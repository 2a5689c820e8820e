/*
 * Runs playlist load, expand and save requests as an IntentService, handling queued intents one at
 * a time on a worker thread and reporting each outcome through local broadcasts. A load reads a
 * file with PlaylistLoader, may reject it by age, passes it to AudioService and keeps it in the
 * static currentPlaylist. An expand rebuilds that playlist from four string-array resources with
 * PlaylistBuilder and may then save it, and a save writes currentPlaylist to a file. Every status
 * change goes through setStatus, which also persists it to shared preferences for readStatus and
 * the is* helpers. Cancel intents take effect in onStartCommand, before queuing.
 */
package com.solsarix.bible.luther;

import static com.solsarix.bible.luther.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.solsarix.bible.luther.Playlist.PlaylistBuilder;
import com.solsarix.bible.luther.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193331_PlaylistManager extends IntentService
{
    /**
     * IntentService needs a no-argument constructor so the system can create it; the string names
     * its worker thread.
     */
    public Audio193331_PlaylistManager()
    {
        super( "Audio193331_PlaylistManager" );
    }


    /**
     * Builds an explicit intent to load filename. Its max age of 0 turns off the staleness check
     * in loadPlaylist, whereas a load intent without that extra gets a one-day limit in
     * onHandleIntent.
     */
    static Intent createLoadIntent( Context c, String filename )
    {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audio193331_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and also when the loader reports
     * it was cancelled or failed. A failure sets ERROR_LOADING; a cancel leaves the status as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist p = null;
        // A new loader for each call, kept in the field so onStartCommand and onDestroy can mark
        // it cancelled while it reads.
        fileIo = new PlaylistLoader();

        if (fileIo != null)
        {
            try
            {
                // The clock is read before loading, so the time spent reading does not count
                // toward the age. Example: now at 10,000 and a file timestamp of 9,000 give an age
                // of 1,000 ms.
                long now = System.currentTimeMillis();

                fileIo.load( this, filename );

                if ( !fileIo.isCancelled() && !fileIo.hasFailed() )
                {
                    long age = now - fileIo.timestamp;

                    //
                    // If there's a max age for loaded playlists, then reject the
                    // playlist if it is too old...
                    //
                    if ( maxAge > 0 )
                    {
                        // A negative age means the timestamp lies after now, and it is treated as
                        // stale just like one older than maxAge. With maxAge at one day
                        // (86,400,000 ms), an age of 1,000 ms passes.
                        if (age < 0 || age > maxAge)
                        {
                            setStatus(STALE);
                            return p;
                        }
                    }

                    p = fileIo.getPlaylist( this );
                    setStatus(FRESH);

                    // AudioService gets the playlist before onHandleIntent checks for
                    // cancellation, so it can receive a playlist that is then reported as
                    // CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(p);
                }
                else if ( fileIo.hasFailed() )
                {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before IOException because it is a subclass; the
                // reverse order would not compile.
                setStatus(NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Matches the start of every ACTION_ name below; the EXTRA_ names use a different prefix.
     */
    public static String getPrefix() {
    	return  "com.solsarix.bible.luther.Audio193331.PlaylistManager.";
    }

    /**
     * Request actions handled by onHandleIntent, or by onStartCommand for the cancel action.
     */
    private static final String ACTION_LOAD_PLAYLIST =
        "com.solsarix.bible.luther.Audio193331.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
        "com.solsarix.bible.luther.Audio193331.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
        "com.solsarix.bible.luther.Audio193331.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST_EXPANSION =
        "com.solsarix.bible.luther.Audio193331.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts this service sends; receivers filter on these names.
     */
    private static final String ACTION_PLAYLIST_LOADED =
        "com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
        "com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
        "com.solsarix.bible.luther.Audio193331.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by incoming request intents and outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
        "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
        "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * Key under which setStatus stores the status name in shared preferences.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * The volatile fields are written on the worker thread by onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistLoader fileIo;
    private volatile PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives a single service instance and is shared through
     * setCurrentPlaylist and getCurrentPlaylist; an expand request needs it set beforehand.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;



    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts reach only receivers inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, fileIo holds the saving loader, so a save in progress is not
        // marked cancelled.
        if (status != SAVING)
        {
            if (fileIo != null && (fileIo.isRunning() || fileIo.isPending()))
            {
                fileIo.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ( ACTION_LOAD_PLAYLIST.equals( action ) )
            {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports it briefly even for a request that is then rejected.
                setStatus( LOADING );
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day; createLoadIntent always passes 0, which
                // disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ( filename == null || "".equals( filename ) )
                {
                    setStatus( ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }

                Playlist p = loadPlaylist(filename, maxAge);

                // A cancel request, a cancelled loader, or a cancelled expander all
                // turn the result into CANCELLED_LOADING, even when a playlist was read.
                if (cancelled || (fileIo != null && fileIo.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus( CANCELLED_LOADING );
                    broadcastError( filename, null );
                }
                else if (p != null)
                {
                    if ( p != null )
                    {
                        Intent msg = new Intent();
                        msg.setAction( ACTION_PLAYLIST_LOADED );
                        msg.addCategory( Intent.CATEGORY_DEFAULT );
                        // The loaded playlist becomes the current one that later expand and save
                        // requests work on.
                        currentPlaylist = p;
                        msg.putExtra( EXTRA_FILENAME, filename );
                        msg.putExtra( EXTRA_PLAYLIST_ID, p.id );

                        broadcastManager.sendBroadcast( msg );
                    }
                }
                else
                {
                    Intent msg = new Intent();
                    msg.setAction( ACTION_PLAYLIST_NOT_LOADED );
                    msg.addCategory( Intent.CATEGORY_DEFAULT );
                    // The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // tells receivers why nothing was loaded.
                    msg.putExtra( EXTRA_STATUS, status.name() );
                    msg.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast( msg );
                }
            }
            else if ( ACTION_EXPAND_PLAYLIST.equals( action ))
            {
                setStatus( EXPANDING );
                Playlist p = null;
                // Read once into a local, so the rest of this branch works on one playlist even if
                // the static field changes.
                Playlist orig = currentPlaylist;

                if (orig != null)
                {
                    String playlistId = orig.id;
                    // Each array resource ID defaults to 0 when absent, which is not a valid
                    // resource ID, so callers must supply all four.
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // A null or empty filename disables saving here.
                    boolean saveAfter =
                        filename != null && !"".equals( filename ) &&
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    // A cancel that arrived before this point ends the expansion before any
                    // resources are read.
                    if ( cancelled )
                    {
                        setStatus( CANCELLED_EXPANDING );
                        broadcastError( null, orig.id );
                        return;
                    }
                    else if (orig != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can call cancel on
                            // it.
                            expander = new PlaylistBuilder( orig.id, orig.name );

                            if (expander != null)
                            {
                                // All four arrays are read in full and handed to addTracks
                                // together.
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );

                                p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder wins over a built playlist: p is dropped and
                    // CANCELLED_EXPANDING is reported with the original playlist ID.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus( CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if (p != null)
                    {
                        setStatus( EXPANDED );
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(p);

                        if ( p != null )
                        {
                            Intent msg = new Intent();
                            msg.setAction( ACTION_PLAYLIST_EXPANDED );
                            msg.addCategory( Intent.CATEGORY_DEFAULT );
                            // The expanded playlist replaces the original as current, so a
                            // following save request writes the expanded version.
                            currentPlaylist = p;
                            msg.putExtra( EXTRA_PLAYLIST_ID, p.id );

                            broadcastManager.sendBroadcast( msg );
                        }

                        //
                        //  Does the user want to save the expanded playlist?
                        //
                        if ( saveAfter )
                        {
                            // Saving runs inline on this worker thread; the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist( p, filename );
                        }
                    }
                    else
                    {
                        setStatus( ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                {
                    // With no current playlist there is no ID to report, so the error broadcast
                    // carries neither filename nor playlist ID.
                    setStatus( ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE_PLAYLIST.equals( action ) )
            {
                setStatus( SAVING );
                // Saves whatever playlist is current at this moment: the last one loaded, expanded
                // or set through setCurrentPlaylist.
                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            }
            else if ( ACTION_CANCEL_PLAYLIST_EXPANSION.equals( action ) )
            {
                // Cancellation is handled in onStartCommand.
            }
        }

    }

    private void savePlaylist( Playlist p, String filename )
    {
        // No playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast;
        // broadcastError leaves a null filename out of it.
        if ( p == null || null == filename || "".equals( filename ) )
        {
            setStatus( ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        setStatus( SAVING );
        // The save loader replaces any load loader in fileIo, and onDestroy skips cancelling it
        // because the status is SAVING.
        fileIo = new PlaylistLoader( p );

        if (fileIo == null)
        {
            return;
        }

        try
        {
            fileIo.save( this, filename );
            setStatus( SAVED );
            broadcastPlaylistSaved( filename );
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus( ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    private void setStatus( PlaylistStatus s )
    {
        // The field is updated first, then the preference, which commit writes synchronously, so
        // readStatus sees the change once setStatus returns.
        status = s;
        saveStatusPref( STATUS_PREF, s );
    }

    private void broadcastPlaylistSaved( String filename )
    {
        Intent msg = new Intent();
        msg.setAction( ACTION_PLAYLIST_SAVED );
        msg.addCategory( Intent.CATEGORY_DEFAULT );
        msg.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( msg );
    }

    /**
     * Reads status at send time, so callers set the failing status before calling this, as each
     * caller in this class does.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent msg = new Intent();
        msg.setAction( ACTION_ERROR );
        msg.addCategory( Intent.CATEGORY_DEFAULT );
        msg.putExtra( EXTRA_STATUS, status.name() );

        // Null values are left out rather than stored as null extras, so receivers can test for
        // the key.
        if (filename != null)
        {
            msg.putExtra( EXTRA_FILENAME, filename );
        }

        if (playlistId != null)
        {
            msg.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        broadcastManager.sendBroadcast( msg );
    }

    /**
     * Lets other code set the playlist that expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    private void saveStatusPref( String key, PlaylistStatus value )
    {
        // This name must match the one in readStatus.
        SharedPreferences settings = getSharedPreferences( "com.solsarix.bible.luther.Audio193331.PlaylistManager", Context.MODE_PRIVATE );

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString( key, value.name() );
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the preferences hold no status. valueOf throws IllegalArgumentException
     * for any stored string that is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus( ContextWrapper c )
    {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences( "com.solsarix.bible.luther.Audio193331.PlaylistManager", Context.MODE_PRIVATE );

        if (settings != null)
        {
            if (settings.contains( STATUS_PREF ))
            {
                String persisted = settings.getString( STATUS_PREF, status.name() );
                status = PlaylistStatus.valueOf( persisted );
            }
        }

        return status;
    }

    /**
     * Each of these helpers reads the persisted status, so it works from any ContextWrapper, such
     * as an activity, without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return (status == EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return (status == SAVING || status == EXPANDING);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( intent != null )
        {
            String action = intent.getAction();

            // Runs on the main thread as soon as the intent arrives, instead of waiting behind a
            // request the worker is still handling.
            if ( ACTION_CANCEL_PLAYLIST_EXPANSION.equals( action ) )
            {
                // The load and expand branches of onHandleIntent check this flag.
                cancelled = true;

                if (fileIo != null)
                {
                    fileIo.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the loader cancel unless the status
                // is SAVING and cancels a running or pending expander.
                stopSelf();
            }
        }

        // The super call still queues the intent, so the cancel action also reaches
        // onHandleIntent, where nothing more is done.
        return super.onStartCommand( intent, flags, startId );
    }
}
