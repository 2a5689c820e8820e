/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued request at a
 * time, and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to
 * a volatile field and to private SharedPreferences, so the static helpers can query progress
 * without a service instance. A load keeps its result in the static current playlist, and expand
 * and save both read that playlist, so one of them only has something to work on after a
 * successful load or expand. A cancel request is handled in onStartCommand, where it sets a flag
 * and marks the active loader or builder; the worker checks these after each step.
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
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio193198_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand before the
     * intent is queued.
     */
    public static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193198.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193198.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193198.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193198.PlaylistManager.action.CANCEL";

    /**
     * Private preferences file holding the last status under KEY_STATUS; both readStatus and
     * writeStatusPref use it.
     */
    private static final String PREFS_NAME = "com.solsarix.bible.luther.Audio193198.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";

    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers in the same
     * process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.solsarix.bible.luther.Audio193198.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent
     * the default is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; sendErrorBroadcast puts it into EXTRA_STATUS, and
     * onDestroy tests it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save, so cancel and onDestroy can reach the one
     * in progress.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives the service instance; expand and save read it, and load and
     * expand replace it.
     */
    private static Playlist currentPlaylist;

    public Audio193198_PlaylistManager() {
        super("Audio193198_PlaylistManager");
    }

    public static String getKeyPrefix() {
        return "com.solsarix.bible.luther.Audio193198.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that names no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs != null && prefs.contains(KEY_STATUS)
                ? PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())) : status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, so every broadcast method depends on onCreate having
        // run first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone so the file write can finish; any other running or
        // pending loader is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as the intent arrives, so a cancel reaches the worker
            // during its current request. The flag is never reset, so it stays true for the rest
            // of this service instance.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The intent is still queued, but onHandleIntent does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 * 3600 * 1000 = 86,400,000 ms, which is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 3600 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load returns and wins over a result. A
                    // cancelled builder left from an earlier expand request also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
                        // receivers why no playlist came back.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty file name ends the request without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local variable shadows the static field and is read only once, so it stays
                // fixed even if another request replaces the field.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    final String currentPlaylistId = currentPlaylist.id;
                    // A missing extra yields id 0, which is not a valid resource id, so
                    // getStringArray then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a non-empty name.
                    final boolean saveAfterExpanding = fileName != null && !"".equals(fileName) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An earlier cancel stops the request before any resources are read or any
                    // builder is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new builder is made for each request and kept in the field so that
                            // a cancel or onDestroy can stop it.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(trackTypesResId);
                                // The folder is copied from the current playlist. The tracks come
                                // from the resource arrays.
                                expander.folder = currentPlaylist.folder;
                                // The builder methods chain: addTracks returns the builder, and
                                // build produces the playlist.
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that arrived while build ran overrides any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the current playlist is replaced and
                        // receivers are notified. The optional save follows and sets its own
                        // SAVING and SAVED or ERROR_SAVING status, replacing EXPANDED.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or an empty name ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; in every other case it
     * returns null and sets STALE, NOT_FOUND or ERROR_LOADING. A cancelled load returns null with
     * the status left at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus errorStatus = null;
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the time the load takes does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // The file is read only when the loader is neither cancelled nor failed.
                // Otherwise null is returned, and a failed load sets ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;
                    // Example: with a max age of 86,400,000 and a file written 90,000,000 ms ago,
                    // age is greater than the max, so the result is STALE and null. A timestamp in
                    // the future gives a negative age and is also stale. A max age of 0 skips this
                    // check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (final FileNotFoundException nf) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Status is overwritten only on an exception or a failed load, so STALE or FRESH set
            // above are kept.
            if (errorStatus != null)
                setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Writes the playlist with a new loader and reports SAVED or ERROR_SAVING. Every failure path,
     * including an IOException, falls through to the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a later cancel or onDestroy targets this save loader.
            // onDestroy skips it while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(fileName);
                    return;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * The field and the preference are always updated together, so the field and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(KEY_STATUS, status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so after setStatus returns, readStatus in other
                // components sees the new value. Blocking is acceptable here because this runs on
                // the worker thread.
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String fileName) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from the last status set before this call, for example
        // CANCELLED_EXPANDING or ERROR_SAVING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * These helpers read the stored preference rather than the field, so they work without a
     * service instance. The stored value remains after the service stops, until the next
     * setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio193198_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0L makes loadPlaylist skip its staleness check, so a saved playlist of any
        // age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // avoid auto-expiration of cached playlist
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
