/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static current playlist, and reports each outcome as a local broadcast.
 * Every step records a PlaylistStatus in the volatile status field and in private shared
 * preferences, so other components can poll it through readStatus and the is… helpers without
 * holding an instance. Load reads a playlist file and can reject it as stale. Expand rebuilds the
 * current playlist from four string-array resources and can go on to save it. Save writes the
 * current playlist to a named file. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the running loader or builder while the worker is busy.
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

/**
 * Service to load, expand or save playlist data on a worker thread.
 */
public class Audio193290_PlaylistManager extends IntentService {

    /**
     * Root for action and broadcast names and for the preferences file name; every action and
     * broadcast string starts with this value plus a dot, which getActionPrefix returns.
     */
    private static final String CLASS_NAME_PREFIX = "com.solsarix.bible.luther.Audio193290.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.solsarix.bible.luther.PlaylistManager.extra.";

    private static final String ACTION_PREFIX = CLASS_NAME_PREFIX + ".action.";

    private static final String BROADCAST_PREFIX = CLASS_NAME_PREFIX
            + ".broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX
            + "LOAD";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always puts 0, which
     * turns the staleness check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day in milliseconds

    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "CANCEL";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread but read and marked cancelled from onStartCommand and onDestroy
     * on the main thread, hence volatile; holds the loader of the latest load, or the one created
     * for the latest save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Builder of the latest expansion, kept in a field so a cancel request can reach it while
     * addTracks runs.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a cancel request in onStartCommand; the load and expand branches check it before
     * reporting success.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set; sendError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String ACTION_EXPAND = ACTION_PREFIX
            + "EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX
            + "SAVE";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "FILENAME";

    private static final String EXTRA_STATUS = EXTRA_PREFIX
            + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR";

    /**
     * Static, so it is shared by every instance and caller and outlives a destroyed service; load
     * and expand replace it, expand and save read it.
     */
    private static Playlist currentPlaylist;

    private static final String SHARED_PREFS_NAME = CLASS_NAME_PREFIX;

    public Audio193290_PlaylistManager() {
        super("Audio193290_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0, so the file is accepted however old its timestamp is;
     * an empty or null filename ends in ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context,
                Audio193290_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gives UNKNOWN when no status is stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPredfs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPredfs != null && sharedPredfs.contains(STATUS_KEY)) {
            String resultName = sharedPredfs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(resultName);
        }
        return result;
    }

    /**
     * Checks whether the stored status is {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the data is stale, missing, unreadable, cancelled or failed. A failed read
     * stores ERROR_LOADING; a cancelled read sets no status here and is reported by the caller.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before load starts so onStartCommand or onDestroy can mark this
        // loader cancelled mid-read.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before load, so age is measured from the start of the read. Example: with
                // a limit of 86400000 ms and a timestamp 90000000 ms before now, the age exceeds
                // the limit and the result is STALE.
                long now = System.currentTimeMillis();
                playlistFile.load(this,
                        playlistFilename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long dataMilliSecs = now - playlistFile.timestamp;
                    // A limit of 0 or less skips the check; a negative age, meaning a timestamp
                    // later than now, also counts as stale.
                    if (maxAgeMilliSecs > 0L && (
                            dataMilliSecs < 0L || dataMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Also reached for a loader that was cancelled without failing; no status is set
                // then, and onHandleIntent stores CANCELLED_LOADING.
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to map a missing file to NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Every state change goes through here so the volatile field and the stored preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatusPreference(STATUS_KEY, playlistStatus);
    }

    private void writeStatusPreference(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPredfs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPredfs != null) {
            SharedPreferences.Editor editor = sharedPredfs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a receiver of the broadcast that follows already
                // reads the new status through readStatus.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, plus the filename or playlist id when
     * given; callers store the failure status first.
     */
    private void sendError(String playlistFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio193290_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every handler broadcasts through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so load, expand and save requests run strictly in the
        // order they were queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist loadedPlaylist = null;
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(playlistFilename, null);
                } else {
                    loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMilliSecs);

                    // check for cancelled first
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // The expander check also catches a builder left from an earlier expand in
                        // this instance whose cancel flag is set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(playlistFilename, null);

                    } else if (loadedPlaylist != null) {
                        Intent intentMessage = new Intent();
                        intentMessage.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = loadedPlaylist;
                        intentMessage.putExtra(EXTRA_FILENAME, playlistFilename);
                        intentMessage.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(intentMessage);
                    } else {
                        Intent intentMessage = new Intent();
                        intentMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        intentMessage.putExtra(EXTRA_STATUS, status.name());
                        intentMessage.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(intentMessage);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored even when there is no current playlist, so the status reads
                // EXPANDING briefly before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a setCurrentPlaylist call during the expansion does not
                // change the source being expanded.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;

                    // Each resource id defaults to 0, which names no resource; getStringArray then
                    // throws Resources.NotFoundException, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null or empty filename turns off saving after expansion.
                    if (playlistFilename != null && !"".equals(playlistFilename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                    // check for cancelled first
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Returns before any builder is made, leaving currentPlaylist unchanged.
                        sendError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder takes id and name.
                                playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                        oldPlaylist.name);
                                if (playlistExpander != null) {
                                    // addTracks takes files, titles, descriptions and track types
                                    // in that order, whatever order the arrays are read in.
                                    String[] titlesArray = res.getStringArray(titlesResId);
                                    String[] descriptionsArray = res
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                    String[] fileNamesArray = res.getStringArray(filesResId);
                                    newPlaylist = playlistExpander
                                            .addTracks(fileNamesArray, titlesArray, descriptionsArray,
                                                    trackTypesArray)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancelled expander is reported as such; otherwise a non-null
                    // newPlaylist means the expansion completed.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; currentPlaylist is replaced just after.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent intentMessage = new Intent();
                            intentMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            intentMessage.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(intentMessage);
                        }
                        // Saving runs after the expanded broadcast and moves the status on from
                        // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, playlistFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // Reached when neither a load nor setCurrentPlaylist has supplied a playlist
                    // to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again inside savePlaylist; a null current playlist or
                // an empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist actualPlaylist = currentPlaylist;
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(actualPlaylist, playlistFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so it flags the running loader and
        // builder directly instead of waiting for the queued cancel intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a playlist is being saved.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A running or pending builder is cancelled on destroy whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Wraps the playlist in a new loader held in playlistFile, so cancel requests and onDestroy
     * see the save's loader; the SAVING check in onDestroy keeps it from being flagged mid-write.
     */
    private void savePlaylist(final Playlist actualPlaylist, final String playlistFilename) {
        final String oldPlaylistFilename = playlistFilename;
        Playlist oldPlaylist = actualPlaylist;
        boolean noError = true;
        if (oldPlaylist == null || oldPlaylistFilename == null
                || "".equals(oldPlaylistFilename)) {
            noError = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(actualPlaylist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this,
                            playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(oldPlaylistFilename);
                } catch (IOException e) {
                    noError = false;
                    e.printStackTrace();
                }
            }
        }
        // Bad input and a failed write share this path: both store ERROR_SAVING and broadcast the
        // filename.
        if (!noError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(oldPlaylistFilename, null);
        }
    }

    private void sendPlaylistSaved(String playlistFilename) {
        Intent intentMessage = new Intent();
        intentMessage.setAction(BROADCAST_PLAYLIST_SAVED);
        intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
        intentMessage.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intentMessage);
    }

    /**
     * Common prefix of every action and broadcast name, for receivers that match on it.
     */
    public static String getActionPrefix() {
        return CLASS_NAME_PREFIX + ".";
    }

    /**
     * Like isLoadingOrExpanding, reads the stored status, so it can be called without a service
     * instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus
                == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus
                == PlaylistStatus.EXPANDING;
    }

}
