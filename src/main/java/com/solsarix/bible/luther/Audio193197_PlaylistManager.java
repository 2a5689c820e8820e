/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers through LocalBroadcastManager. Each status change
 * goes through setStatus, which keeps the PlaylistStatus in a field and also commits its name to
 * private SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can
 * check progress without a service instance. A successful load or expand replaces the static
 * loadedPlaylist. Expand and save both work on that shared playlist, so it must be set first, by a
 * load or by setLoadedPlaylist. Cancel requests are handled in onStartCommand on the main thread
 * by setting volatile fields that the worker checks between steps.
 */
package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193197_PlaylistManager extends IntentService {

    /**
     * Actions read by onHandleIntent. CANCEL takes effect earlier, in onStartCommand, while the
     * request is still being queued.
     */
    public static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193197.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193197.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193197.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193197.PlaylistManager.action.EXPAND";

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT. ERROR and PLAYLIST_NOT_LOADED carry
     * EXTRA_STATUS so receivers can tell which stage stopped and why.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.solsarix.bible.luther.Audio193197.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";

    /**
     * With its trailing dot removed, this is also the SharedPreferences file name used by
     * saveStatus and readStatus. For example, "...PlaylistManager." becomes "...PlaylistManager".
     */
    private static final String KEY_PREFIX = "com.solsarix.bible.luther.Audio193197.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives this service instance, which stops once its queue is empty.
     * getLoadedPlaylist, expand and save all read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy can reach the work in
     * progress from the main thread and cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request and never reset in this class, so it also affects every later
     * request handled by the same instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio193197_PlaylistManager () {
        // IntentService uses this name for its worker thread.
        super("Audio193197_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. The max age of 0L turns off the staleness check, unlike the
     * one-day default used when the extra is missing.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio193197_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. The status
     * records which, except that cancel leaves it unchanged.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {

        Playlist playlist = null;
        // Assigned to the field before loading begins, so a cancel that arrives during the load
        // can mark this loader CANCELLED.
        playlistStorage = new Playlist.PlaylistLoader();

        if (playlistStorage == null) {
            return null;
        }
        try {
            // The time is read before loading starts, so the time spent loading does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                // Loading was cancelled or failed.
                if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long age = now - playlistStorage.timestamp;

            // A negative age means the saved timestamp is in the future, and that is also treated
            // as stale. Example: with maxAgeMillis 86,400,000 and an age of 90,000,000, the
            // playlist is STALE and null is returned. An age of 7,200,000 passes.
            if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistStorage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent publishes loadedPlaylist and sends
            // its broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context_wrapper.getSharedPreferences(Audio193197_PlaylistManager.KEY_PREFIX.substring(0, Audio193197_PlaylistManager.KEY_PREFIX.length() - 1), MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(Audio193197_PlaylistManager.STATUS_KEY))) {
            String status_name = prefs.getString(Audio193197_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(status_name);
        }
        return status;
    }

    public static String getKeyPrefix () {
        return Audio193197_PlaylistManager.KEY_PREFIX;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will work on, without running a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * On success, stores SAVED and sends a broadcast with the filename. A null playlist or an
     * empty filename fails at once with ERROR_SAVING and an error broadcast that has no playlist
     * id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is stored before writing, and that is what makes onDestroy leave this loader
        // running instead of cancelling it.
        setStatus(PlaylistStatus.SAVING);

        playlistStorage = new Playlist.PlaylistLoader(playlist);

        if (playlistStorage == null) {
            return;
        }

        try {
            playlistStorage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is also written to preferences, so readers outside the service see the
     * step reached even after the service has stopped.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio193197_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // commit writes synchronously on the worker thread, so the stored status is in place
        // before the next step of the request runs.
        SharedPreferences prefs = getSharedPreferences(Audio193197_PlaylistManager.KEY_PREFIX.substring(0, Audio193197_PlaylistManager.KEY_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name into the broadcast, so the sequence must be setStatus first and
     * then broadcastError. The filename and the id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio193197_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        // These helpers read the persisted status, not the field, because they are static and can
        // run without a service instance.
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled, and every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. Only a load that is pending or running is
        // marked CANCELLED here.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStorage != null) && (playlistStorage.isRunning() || playlistStorage.isPending())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                // loadPlaylist returns null on cancel without storing a status, so this check
                // turns that case into CANCELLED_LOADING. An expander left cancelled by an earlier
                // request on this instance also counts.
                if (cancelled ||
                        ((playlistStorage != null) && playlistStorage.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) { // The playlist could not be loaded (missing, stale or unreadable).
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                    broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                    broadcast_intent.putExtra(Audio193197_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast_intent);
                    return;
                }
                if (playlist == null) {
                    return;
                }
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast, so receivers that call getLoadedPlaylist get the
                // new playlist.
                loadedPlaylist = playlist;
                broadcast_intent.putExtra(Audio193197_PlaylistManager.EXTRA_FILENAME, filename);
                broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast_intent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loaded_playlist = loadedPlaylist;
                if (loaded_playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }


                Playlist expanded_playlist = null;
                String playlist_id = loaded_playlist.id;
                // A missing id extra defaults to 0. Resources.getStringArray cannot resolve 0 and
                // throws Resources.NotFoundException, so all four ids must be supplied.
                @ArrayRes int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                @ArrayRes int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                @ArrayRes int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                @ArrayRes int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag. For example, the flag set
                // to true with filename "" expands but does not save.
                boolean save_after_expanding = (filename != null && !"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                // A cancel that was received earlier stops the request before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded_playlist.id);
                    return;
                } else if (loaded_playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder starts from the loaded playlist's id and name, and the
                        // tracks are added from the resource arrays. It is stored in the field so
                        // a cancel can reach it while it builds.
                        expander = new Playlist.PlaylistBuilder(loaded_playlist.id, loaded_playlist.name);
                        if (expander != null) {
                            String[] track_files = res.getStringArray(files_res_id);
                            String[] track_titles = res.getStringArray(titles_res_id);
                            String[] track_descriptions = res.getStringArray(descriptions_res_id);
                            String[] track_types = res.getStringArray(track_types_res_id);
                            Playlist copy = expander.addTracks(track_files, track_titles, track_descriptions, track_types).build();
                            expanded_playlist = copy;
                        }
                    }
                }

                // Checked before the null test, so a build cancelled midway is reported as
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }

                if (expanded_playlist == null) { // Expanding was cancelled or failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }

                // EXPANDED is stored and AudioService is told before the broadcast goes out.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded_playlist);

                if (expanded_playlist != null) {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the shared playlist means a later SAVE writes the expanded
                    // version.
                    loadedPlaylist = expanded_playlist;
                    broadcast_intent.putExtra(Audio193197_PlaylistManager.EXTRA_PLAYLIST_ID, expanded_playlist.id);
                    broadcastManager.sendBroadcast(broadcast_intent);
                }

                // The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (save_after_expanding) {
                    savePlaylist(expanded_playlist, filename);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds when this request runs, which may come from
                // the last load, expand or setLoadedPlaylist.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so a cancel
        // can reach work already running on the worker thread. The cancel intent is still passed
        // to super, which queues it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
