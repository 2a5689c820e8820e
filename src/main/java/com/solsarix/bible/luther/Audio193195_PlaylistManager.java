/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome as a local broadcast and persists a PlaylistStatus in SharedPreferences, so
 * other components can read it through the static status helpers without reaching the service.
 * onHandleIntent dispatches on the action: load goes through loadPlaylist, expand builds a new
 * playlist from four string-array resources on top of the static loadedPlaylist, and save writes
 * loadedPlaylist through savePlaylist. Cancel requests are caught in onStartCommand on the main
 * thread, which sets the cancelled flag and flags the loader and builder held in fields, so the
 * worker sees the cancel when its current step returns. loadedPlaylist is static, so it outlives
 * each service instance, and it is replaced after every successful load or expansion.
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

public class Audio193195_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix returns; the
     * extra keys below use a separate prefix.
     */
    private static final String ACTION_PREFIX = "com.solsarix.bible.luther.Audio193195.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Requests read EXTRA_FILENAME and the resource id extras, while outgoing broadcasts carry
     * EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID.
     */
    static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager" + ".extra.FILENAME";
    private static final String EXTRA_FILES_RESID = "com.solsarix.bible.luther.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.solsarix.bible.luther.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.solsarix.bible.luther.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.solsarix.bible.luther.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE = "com.solsarix.bible.luther.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager" + ".extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager" + ".extra.PLAYLIST_ID";
    /**
     * One day; used only when a load intent carries no EXTRA_MAX_AGE, and createLoadIntent always
     * sets that extra to 0.
     */
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by setStatus on the worker thread and read by onDestroy and broadcastError, hence
     * volatile; it starts as UNKNOWN in each new instance, while the persisted copy keeps the last
     * value written.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save, replaced by each such operation; onStartCommand and
     * onDestroy flag it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Builder of the current expansion, kept in a field so a cancel can reach it while addTracks
     * and build run.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Shared by all instances: set by a successful load or expansion and by setLoadedPlaylist, and
     * read by expand and save requests and by getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set by a cancel request and never cleared in this instance, so every later load or expand it
     * handles ends as cancelled; save requests do not check it.
     */
    private volatile boolean cancelled;
    
    public Audio193195_PlaylistManager()
    {
        super("Audio193195_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the filename must be non-empty, or
     * onHandleIntent sets ERROR_LOADING and broadcasts an error.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio193195_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale, or the file is missing or
     * unreadable. Cancel leaves the status unchanged; failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        // The loader is published in playlistIo before reading so a cancel from the main thread
        // can flag it mid-read; the local copy keeps this method on one object even if the field
        // is replaced.
        playlistIo = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = playlistIo;
        if (loader != null)
        {
            try
            {
                // Taken before the read, so the age counts from the start of the request.
                final long rightNow = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.isCancelled()) || (loader.hasFailed()))
                {
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxAge 86,400,000 and a file timestamp two days old, loadedAge is
                // about 172,800,000, which is larger, so the result is STALE; a timestamp in the
                // future gives a negative age and is also STALE; maxAge 0 skips the check.
                final long loadedAge = rightNow - loader.timestamp;
                if ((maxAgeMillisecs > 0) && ((loadedAge < 0) || (loadedAge > maxAgeMillisecs)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist pl = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist here, before onHandleIntent stores it and
                // sends BROADCAST_PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(pl);
                return pl;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is an IOException, so this catch must come first; a
                // missing file then reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes, so it reflects the last
     * status any instance stored; a missing key gives UNKNOWN, and valueOf expects a name written
     * by status.name().
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        final String prefsName = "com.solsarix.bible.luther.Audio193195.PlaylistManager";
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        final PlaylistStatus status;
        if (prefs == null)
        {
            status = PlaylistStatus.UNKNOWN;
        }
        else if (prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        else
        {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Installs the playlist that later expand and save requests work on and that getLoadedPlaylist
     * returns.
     */
    static void setLoadedPlaylist(final Playlist pl)
    {
        loadedPlaylist = pl;
    }

    /**
     * Shared by save requests and by autosave after an expansion. A null playlist or empty
     * filename ends at once with ERROR_SAVING and an error broadcast; otherwise the status moves
     * to SAVING, then to SAVED with BROADCAST_PLAYLIST_SAVED, or to ERROR_SAVING with an error
     * broadcast if the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in playlistIo like a load; onDestroy leaves it unflagged while the status is
        // SAVING.
        playlistIo = new Playlist.PlaylistLoader(playlist);
        final Playlist.PlaylistLoader loader = playlistIo;
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step; commit writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The preferences name must match the one in getStatus, or the two would use different files.
     */
    private void saveStatus(final String propName, final PlaylistStatus status)
    {
        final String prefsName = "com.solsarix.bible.luther.Audio193195.PlaylistManager";
        final SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(propName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller sets the status before calling;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        final String statusStr = status.name();
        intent.putExtra(EXTRA_STATUS, statusStr);
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it answers for whichever
     * instance last wrote it.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is under way the loader is not flagged, so the write is left to go on;
        // otherwise a pending or running loader is flagged CANCELLED. A pending or running builder
        // is cancelled in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if ((playlistIo != null) && ((playlistIo.isPending()) || (playlistIo.isRunning())))
            {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Load Playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; intents from
                // createLoadIntent carry 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist pl = loadPlaylist(filename, maxAge);
                // Checked after the read: any of the three cancel flags overrides the status
                // loadPlaylist set, giving CANCELLED_LOADING and an error broadcast instead of a
                // loaded or not-loaded one.
                if ((cancelled) || ((playlistIo != null) && (playlistIo.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null)
                {
                    if (pl != null)
                    {
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers that call getLoadedPlaylist get the
                        // new playlist.
                        loadedPlaylist = pl;
                        msg.putExtra(EXTRA_FILENAME, filename);
                        msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                }
                else
                {
                    final Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msg);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expand Playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Taken before expansion, so every error or cancel broadcast names the playlist
                // the expansion started from.
                final String playlistIdBeforeExpansion;
                if (loadedPlaylist != null)
                {
                    playlistIdBeforeExpansion = loadedPlaylist.id;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each resource id defaults to 0 when its extra is missing.
                final int bundleId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                final int bundleTitles = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                final int bundleDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                final int bundleTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Autosave needs both a non-empty filename and the flag; for example, a null
                // filename with the flag true expands without saving.
                final boolean autosave = ((filename == null) || ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field so a cancel can stop the build. It keeps the loaded
                        // playlist's id and name.
                        playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                        if (playlistExpander != null)
                        {
                            final String files[] = res.getStringArray(bundleId);
                            final String titles[] = res.getStringArray(bundleTitles);
                            final String descriptions[] = res.getStringArray(bundleDescriptions);
                            final String trackTypes[] = res.getStringArray(bundleTrackTypes);
                            pl = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during building takes precedence even if build returned a playlist,
                // which is then dropped.
                if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdBeforeExpansion);
                    return;
                }
                if (pl != null)
                {
                    // Order: status EXPANDED, AudioService notified, loadedPlaylist replaced and
                    // broadcast, then autosave moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);
                    if (pl != null)
                    {
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = pl;
                        msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                    if (autosave)
                    {
                        savePlaylist(pl, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdBeforeExpansion);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Save Playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves the static loadedPlaylist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancel: handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * running job instead of waiting behind it; the cancel intent is still passed to super and
     * then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistIo != null)
                {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which again flags any pending or running loader or
                // builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
