/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll progress through the static helpers. A load
 * reads a file through Playlist.PlaylistLoader and keeps the result only if it is fresh enough;
 * the result then becomes the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist and four string-array resources, publishes it and can then save it. A save
 * writes currentPlaylist to a file, while a CANCEL intent is caught in onStartCommand so it can
 * reach the loader or builder that is running.
 */
package com.solsarix.bible.luther;

import static com.solsarix.bible.luther.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193339_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193339.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193339.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193339.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193339.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts; ACTION_ERROR and ACTION_PLAYLIST_NOT_LOADED carry the current status name
     * in EXTRA_STATUS, plus a filename or playlist id when known.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.solsarix.bible.luther.Audio193339.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key for the status name in the private preferences file shared by writeStatus and
     * readStatus.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance; IntentService stops the instance
     * once its queue is empty. Only setCurrentPlaylist and the two broadcast helpers assign it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Hold the task now running so that onStartCommand and onDestroy can cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status; broadcasts read it for EXTRA_STATUS and onDestroy checks
     * it for SAVING.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    public Audio193339_PlaylistManager() {
        super(Audio193339_PlaylistManager.class.getSimpleName());
    }

    /**
     * Matches the start of every ACTION_ constant but not the EXTRA_ keys, which use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.solsarix.bible.luther.Audio193339.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Indicates whether a Playlist is loading or expanding. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Status comes from preferences, not from a running instance, so the last written value is
        // returned even after the service has stopped.
        final PlaylistStatus lastStatus = readStatus(contextWrapper);
        boolean loadingOrExpanding = lastStatus == LOADING || lastStatus == EXPANDING;
        return loadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus lastStatus = readStatus(contextWrapper);
        boolean savingOrExpanding = lastStatus == SAVING || lastStatus == EXPANDING;
        return savingOrExpanding;
    }

    static Intent createLoadIntent(Context context, String filenameToLoad) {
        Intent loadIntent = new Intent(
                ACTION_LOAD, null, context, Audio193339_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
        // The product is 0, and loadPlaylist treats any maxAge <= 0 as no age limit, so a stored
        // playlist of any age is accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY * 0);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this instance, so it must exist before
        // onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can flag
        // the loader or builder while another intent is still being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed to super and queued, and it later reaches the empty
        // branch in onHandleIntent.
        int startCommand = super.onStartCommand(intent, flags, startId);
        return startCommand;
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while it is saving.
        if (status != SAVING) {
            // Cancel the loader if it's loading or downloading
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel the expander if it's started or expanding
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and the stored status stays unchanged.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    MILLISECS_PER_DAY);
            // A null filename gives an error broadcast with no filename extra; an empty one sends
            // the empty string.
            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null/*playlistId*/);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancelling only flags the loader, so it is checked after loadPlaylist returns. A
                // cancelled load is reported as CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled())
                              || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null/*playlistId*/);
                } else if (playlist != null) {
                    // The status stays FRESH, as set by loadPlaylist, and the broadcast also makes
                    // the playlist current.
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Covers not found, stale, IO error and a failed read. The status set by
                    // loadPlaylist is sent as EXTRA_STATUS; after a failed read it is
                    // ERROR_LOADING.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(EXPANDING);

            // A snapshot, so a later change to currentPlaylist does not alter this expand.
            final Playlist srcPlaylist = currentPlaylist;

            if (srcPlaylist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null/*destFilename*/, null/*playlistId*/);
                return;
            }

            final String playlistId = srcPlaylist.id;
            // Each id must name a string-array resource, because the 0 default is passed straight
            // to getStringArray.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            Playlist destPlaylist;
            final String destFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a flag of true with a filename of "" or null gives saveAfterExpanding
            // false, so nothing is saved.
            final boolean saveAfterExpandingOnlyIfFilenameNonEmpty =
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A save needs both the flag and a non-empty filename.
            final boolean saveAfterExpanding = (destFilename == null || "".equals(destFilename)) ?
                    false : saveAfterExpandingOnlyIfFilenameNonEmpty;

            // Catches a cancel that arrived after this intent was queued but before building
            // started.
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null/*destFilename*/, srcPlaylist.id);
                return;
            } else {
                if (srcPlaylist == null) {
                    destPlaylist = null;
                } else {
                    final Resources res = getResources();

                    if (res == null) {
                        destPlaylist = null;
                    } else {
                        // Stored in the field so that a cancel or onDestroy can stop the builder
                        // while it adds tracks.
                        expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);

                        if (expander == null) {
                            destPlaylist = null;
                        } else {

                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The four arrays are passed in parallel; the built playlist keeps the
                            // source's id and name.
                            destPlaylist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }

                }

            }

            // Cancellation is checked before destPlaylist, so a playlist that was built is
            // discarded if its builder was cancelled.
            if (expander != null && expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null/*destFilename*/, playlistId);
            } else if (destPlaylist != null) {

                // If a save follows, this status is then replaced by SAVING and afterwards by
                // SAVED or ERROR_SAVING.
                setStatus(EXPANDED);

                // AudioService is told about the expanded playlist before the broadcast makes it
                // currentPlaylist.
                AudioService.onPlaylistExpanded(destPlaylist);

                // Broadcast playlist expanded
                broadcastPlaylistExpanded(destPlaylist);

                if (saveAfterExpanding) {
                    // The save runs on the same worker thread, so it finishes before the next
                    // queued intent is handled.
                    savePlaylist(destPlaylist, destFilename);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null/*destFilename*/, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            // Saves whatever playlist is current when this intent is handled; if there is none,
            // savePlaylist reports ERROR_SAVING.
            final Playlist srcPlaylist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(srcPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    private void broadcastPlaylistExpanded(Playlist destPlaylist) {
        if (destPlaylist != null) {
            Intent expandedBroadcast = new Intent();
            expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // This PlaylistManager is the one which set the Playlist
            currentPlaylist = destPlaylist;
            // Only the id travels in the intent; receivers get the playlist itself from
            // getCurrentPlaylist, which is assigned just above.
            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);
            broadcaster.sendBroadcast(expandedBroadcast);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null && playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // This PlaylistManager is the one which set the Playlist
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            // As with expand, receivers fetch the Playlist through getCurrentPlaylist, which is
            // set before the broadcast is sent.
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING
     * without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(SAVING);

            // Replaces the loader field. Because the status is SAVING, onDestroy leaves this
            // loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(SAVED);

                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null/*playlistId*/);
            }
        } else {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null/*playlistId*/);
        }

    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Returns the playlist only when the status ends as FRESH. Otherwise it returns null, with the
     * status left as NOT_FOUND, STALE or ERROR_LOADING, or still LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Age is measured from before the read. Example: maxAge 86400000 and timestamp
                // 90000000 ms earlier gives age = 90000000, so STALE. A timestamp in the future
                // gives a negative age, which is also STALE unless maxAge <= 0.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Returns null; a failed read sets ERROR_LOADING. onHandleIntent then reports
                // either cancelled or not loaded.
                if (loader.hasFailed()) setStatus(ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return playlist;

                final long timestamp = loader.timestamp;
                final long age = now - timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

                    playlist = loader.getPlaylist(this);

                    setStatus(FRESH);

                    // AudioService learns of the playlist here, before onHandleIntent broadcasts
                    // it and makes it current.
                    AudioService.onPlaylistLoaded(playlist);

                } else {
                    setStatus(STALE);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // a missing file gives NOT_FOUND with no stack trace.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status field, so callers set the status first; every caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The field serves broadcasts and onDestroy, and the preferences copy serves the static
     * readers in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(String statusKey, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.solsarix.bible.luther.Audio193339.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so a readStatus right after this sees the new
                // value; every setStatus call runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.solsarix.bible.luther.Audio193339.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                returnStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, UNKNOWN.name()));
            }
        }
        return returnStatus;
    }
}
