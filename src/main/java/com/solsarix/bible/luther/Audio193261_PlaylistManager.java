/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through local broadcasts carrying the status name, filename or
 * playlist id. Every step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static queries can report progress without a service instance. Expand and
 * save work on the static current playlist, so a load or setCurrentPlaylist must come first, or
 * they end in ERROR_EXPANDING or ERROR_SAVING. Cancel is acted on in onStartCommand on the main
 * thread, before the queued work checks the cancellation flags.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on the IntentService worker thread.
// The UI reads the current playlist and the status through the static
// methods below and is told about results through local broadcasts.

public class Audio193261_PlaylistManager extends IntentService {

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; broadcastError and broadcastLoadFailure send its name, so it must be set before they
     * are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field is assigned nowhere else, so the stored value and the field always change
     * together.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        // Persisted so that the static status queries can read it
        saveStatus(STATUS_PREFKEY, this.status);
    }

    /**
     * Holds the loader of the latest load or save, since savePlaylist also replaces it; onDestroy
     * and a cancel intent mark it CANCELLED, and onDestroy spares it while the status is SAVING.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder of the latest expansion, kept in a field so that onStartCommand and onDestroy can
     * cancel it and the load branch can include it in its cancellation check.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static, so it outlives the service instance; set by the load and expand broadcasts and by
     * setCurrentPlaylist, and read by the expand and save branches.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which Android runs before any intent is handled, so the broadcast helpers
     * can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a cancel intent and never cleared, so once set every later load on this instance
     * ends as CANCELLED_LOADING, and every expand with a current playlist as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audio193261_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio193261_PlaylistManager");
    }

    // Actions handled by this service
    private static final String ACTION_LOAD_PLAYLIST =
            "com.solsarix.bible.luther.Audio193261.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.solsarix.bible.luther.Audio193261.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.solsarix.bible.luther.Audio193261.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.solsarix.bible.luther.Audio193261.PlaylistManager.action.CANCEL";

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
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() in the NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";

    // Default maximum age of a loaded playlist file: one day
    private static final long DEFAULT_EXPIRATION_MILLISEC = 86400000L;

    // Broadcasts sent by this service
    public static final String ACTION_PLAYLIST_LOADED =
            "com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            "com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.ERROR";

    // Creates the intent that loads a playlist in the service.
    static Intent createLoadIntent(
            final Context context,
            final String filename)
    {
        final Intent intent = new Intent(
            ACTION_LOAD_PLAYLIST, null, context, Audio193261_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        final long maxAgeMillisecs = 0L; // 0 = never expire/no constraint
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    /**
     * Reads the name that saveStatus committed; with no stored key the result is UNKNOWN, which is
     * also what a service that has never run reports.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(
                PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_PREFKEY)) {
            status = PlaylistStatus.valueOf(
                sharedPreferences.getString(STATUS_PREFKEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that expand and save operate on without going through a
     * load.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get an instance of the local broadcast manager (i.e., same application).
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy()
    {
        // Cancel the PlaylistLoader *only* if it's not in the SAVING state,
        // so that a save in progress is allowed to finish.

        if (   (this.status != PlaylistStatus.SAVING)
            && (this.playlistLoader != null)
            && (this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
        {
           this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Unlike the loader above, the builder is cancelled whatever the status.
        if ((this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent carry 0, meaning no age limit; the one-day default
            // applies only when the extra is missing.
            final long maxAgeMillisecs = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRATION_MILLISEC);

            Playlist loadedPlaylist = null;

            // A null or empty filename fails at once with ERROR_LOADING and an error broadcast,
            // which omits the filename extra when it is null.
            if ((filename != null) && !"".equals(filename))
            {
                loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The flags are checked after loading, so a cancel that arrived during the read wins
            // even if a playlist came back.
            if (    cancelled
                 || ((playlistLoader != null) && playlistLoader.isCancelled())
                 || ((playlistExpander != null) && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (loadedPlaylist != null)
            {
                // The status is already FRESH here, and broadcastLoadedPlaylist stores the
                // playlist in currentPlaylist.
                broadcastLoadedPlaylist(loadedPlaylist, filename);
            }
            else
            {
                // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastLoadFailure(filename);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken once, so the whole expansion works on one playlist even if setCurrentPlaylist
            // runs meanwhile.
            final Playlist inputPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;

            if (inputPlaylist != null)
            {
                final String inputPlaylistId = inputPlaylist.id;

                // Each resource id defaults to 0 when the intent lacks it.
                final int expandable_files_res_id =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int expandable_titles_res_id =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int expandable_descriptions_res_id =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int expandable_track_types_res_id =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String expandedPlaylistFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-null, non-empty filename.
                final boolean saveExpandedPlaylist =
                    (expandedPlaylistFilename != null) &&
                    !"".equals(expandedPlaylistFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resource work, so a cancel that came earlier skips the
                // expansion entirely.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastExpandError(inputPlaylistId);
                    return;
                }
                else if (inputPlaylist != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field before use, so that a cancel from onStartCommand can
                        // reach it while addTracks and build run.
                        playlistExpander = new Playlist.PlaylistBuilder(
                            inputPlaylist.id, inputPlaylist.name);

                        if (playlistExpander != null)
                        {
                            final String[] expandableFiles =
                                res.getStringArray(expandable_files_res_id);
                            final String[] expandableTitles =
                                res.getStringArray(expandable_titles_res_id);
                            final String[] expandableDescriptions =
                                res.getStringArray(expandable_descriptions_res_id);
                            final String[] expandableTrackTypes =
                                res.getStringArray(expandable_track_types_res_id);

                            expandedPlaylist = playlistExpander.addTracks(
                                expandableFiles,
                                expandableTitles,
                                expandableDescriptions,
                                expandableTrackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks or build wins over any result they produced.
                if ((playlistExpander != null) && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastExpandError(inputPlaylistId);
                }
                else if (expandedPlaylist != null)
                {
                    // AudioService hears of the new playlist before the broadcast goes out, and
                    // the save, if asked for, runs only after both, moving the status on to SAVING
                    // and then SAVED or ERROR_SAVING with a second broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpandedPlaylist(expandedPlaylist);

                    if (saveExpandedPlaylist)
                    {
                        savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastExpandError(inputPlaylistId);
                }
            }
            else
            {
                // With no current playlist there is no id to report, so the error carries only the
                // status.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastExpandError(null);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action))
        {
            // Set here as well, so that a save with a missing playlist or filename still passes
            // through SAVING before savePlaylist records ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist inputPlaylist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(inputPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // No-op
        }
    }

    /**
     * Runs on the main thread for each delivered intent, before it is queued for onHandleIntent,
     * so a cancel reaches the running loader and builder without waiting behind the current job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    // Unlike onDestroy, this cancels the loader even during a save.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still handed to super and queued; onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Timestamps in android are millisecond-level resolution:
    //     System.currentTimeMillis()
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Replaces any loader left by an earlier load or save, so the cancel paths reach the one
        // now reading.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Taken before the read, so the time spent reading does not add to the file's age.
                final long loadStartTimestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled read returns null and leaves the status unchanged; a failed one
                // sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example with the one-day default of 86400000: a start time of 200000000 and
                    // a file timestamp of 100000000 give an age of 100000000, which is over the
                    // limit, so the status is STALE and the result null. A timestamp later than
                    // the start gives a negative age, also STALE, while a limit of 0 skips the
                    // check.
                    final long fileAgeMillisecs = loadStartTimestamp - playlistLoader.timestamp;
                    if ((maxAgeMillisecs > 0) &&
                        ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a FRESH file yields a playlist, and AudioService hears of it before
                        // the caller broadcasts.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                // A missing file is kept apart from other read errors, so the NOT_LOADED broadcast
                // can carry NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns early only after a successful save; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) &&
            (filename != null) &&
            !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field with this loader while the status is SAVING means onDestroy
            // leaves this write to finish.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastLoadedPlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null)
        {
            // Publishing currentPlaylist before the broadcast lets receivers fetch it with
            // getCurrentPlaylist as soon as they hear the id.
            currentPlaylist = playlist;
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // Only the id is broadcast; the playlist itself is kept in currentPlaylist.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastLoadFailure(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure occurred; loadPlaylist set it before this
        // call.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpandedPlaylist(final Playlist playlist)
    {
        if (playlist != null)
        {
            currentPlaylist = playlist;
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only the id is broadcast; the playlist itself is kept in currentPlaylist.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Expand errors carry the playlist id and no filename.
     */
    private void broadcastExpandError(final String inputPlaylistId)
    {
        broadcastError(null, inputPlaylistId);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status at the time of the call, which is why every caller sets the status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    // The status is stored in the app's private shared preferences so that
    // the static status queries can read it.

    private static final String PREFERENCES_FILENAME =
        "com.solsarix.bible.luther.Audio193261.PlaylistManager";
    private static final String STATUS_PREFKEY =
        "STATUS";

    public static String getPreferencePrefix()
    {
        return PREFERENCES_FILENAME + ".";
    }

    /**
     * commit writes synchronously, so the status is stored before setStatus returns and a
     * getStatus call made afterwards reads it.
     */
    private void saveStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences sharedPreferences =
            getSharedPreferences(
                PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                // Stored as the enum name, which getStatus turns back into a value with valueOf.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
