/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. LOAD reads a saved playlist through a
 * PlaylistLoader, rejects it as stale when it is older than the allowed age, and on success makes
 * it the process-wide current playlist. EXPAND builds a new playlist from four string-array
 * resources on top of the current one, and can then save it. SAVE writes the current playlist to a
 * file. Each step writes a PlaylistStatus both to a field and to shared preferences, so other
 * components can poll it through readStatus, and error broadcasts carry that status. CANCEL is
 * handled in onStartCommand on the main thread, where it flags the running loader and builder and
 * stops the service.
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

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio193287_PlaylistManager extends IntentService {
	/**
	 * readStatus reads the status from this same preferences file under the key STATUS, so the two
	 * must stay in step.
	 */
	private final static String PREFS_NAME = "com.solsarix.bible.luther.Audio193287.PlaylistManager";
    private final static String PREFIX = "com.solsarix.bible.luther.Audio193287.PlaylistManager.";
    /**
     * Extras use a different prefix from actions and broadcasts, so senders and receivers must use
     * these constants rather than build the keys themselves.
     */
    private final static String EXTRA_PREFIX = "com.solsarix.bible.luther.PlaylistManager.extra.";

    // Only one playlist is held at a time.
    private static Playlist currentPlaylist;

	/**
	 * Because broadcasts go through LocalBroadcastManager, only receivers registered in this
	 * process get them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
	 * by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
        /*
         *  If the loader is still running, cancel it.
         *  
         *  If the SAVE action is running, don't cancel it because the user might lose some saved
         *  data.
         */
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Only a loader that has not finished is flagged. A status of SAVING means the loader
            // in the field is the one writing the file, so it is left to finish.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio193287_PlaylistManager() {
		super("Audio193287_PlaylistManager");
	}

	/**
	 * A max age of 0 skips the age check in loadPlaylist, so a playlist saved at any time is
	 * accepted. LOAD intents built without this extra get the one-day default instead.
	 */
	static Intent createLoadIntent(Context parentActivity,
            String filename) {
		Intent intent = new Intent(LOAD, null, parentActivity, Audio193287_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the same text as PREFIX as a literal, so a change to one must be made in the other.
	 */
	public static String getPackagePrefix() {
		return "com.solsarix.bible.luther.Audio193287.PlaylistManager.";
	}

    /*
     * Intent actions.
     */
    public static final String LOAD =              PREFIX + "action.LOAD";
    public static final String EXPAND =            PREFIX + "action.EXPAND";
    /**
     * SAVE writes whatever playlist is current when it is handled, not a playlist passed in the
     * intent.
     */
    public static final String SAVE =              PREFIX + "action.SAVE";
    /**
     * CANCEL takes effect in onStartCommand before it is queued, so by the time onHandleIntent
     * sees it there is nothing left to do.
     */
    public static final String CANCEL =            PREFIX + "action.CANCEL";

    /*
     * Intent broadcasts.
     */
    public static final String PLAYLIST_LOADED =          PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED =      PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED =        PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED =           PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Every error broadcast carries EXTRA_STATUS, plus the filename and the playlist id when they
     * are known.
     */
    public static final String ERROR =                    PREFIX + "broadcast.ERROR";

    /*
     * Intent actions and broadcasts extras.
     */
    public static final String EXTRA_FILENAME =                 EXTRA_PREFIX + "FILENAME";
    /**
     * The four resource ids name string arrays read by EXPAND. If one is missing it defaults to 0,
     * and getStringArray then throws Resources.NotFoundException.
     */
    public static final String EXTRA_FILES_RES_ID =             EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =       EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * In milliseconds. A value of 0 or less turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =              EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Honoured only when EXTRA_FILENAME is non-empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =     EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name, which PlaylistStatus.valueOf turns back into the enum.
     */
    public static final String EXTRA_STATUS =                   EXTRA_PREFIX + "STATUS";

    /**
     * The playlist is static, so every service instance and every caller see the same one. It is
     * replaced only after a successful LOAD or EXPAND.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Because intents are handled one at a time on one thread, LOAD, EXPAND and SAVE never
     * overlap. Only CANCEL, which arrives through onStartCommand on the main thread, can interrupt
     * them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // setStatus must come before broadcastError, because the broadcast copies the
                // current status into EXTRA_STATUS.
                if (filename == null || filename.equals("")) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Blocks until the loader returns. On most outcomes it has already set the status
                // to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                Playlist pl = loadPlaylist(filename, maxAgeMillis);

                // Is this thread supposed to be destroyed?
                if (cancelled || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    // This thread was supposed to be dead - exit immediately.
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // A cancelled load gets the error broadcast, not PLAYLIST_NOT_LOADED, even
                    // when a playlist was read.
                    broadcastError(filename, null);
                    return;
                }

                // The broadcast status gives the reason, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (pl == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                
                if (pl != null)
                    broadcastLoadedPlaylist(filename, pl);
            } else if (EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

                // If the original playlist wasn't loaded successfully,
                // it can't be expanded.
                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before building, so the failure broadcasts name the playlist that was
                // being expanded.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty filename disables saving.
                boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // Did the user cancel?
                if (cancelled) {
                    // The flag is checked only here. A cancel that arrives during building is seen
                    // through the builder instead.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    // Get the string arrays that contain the file IDs,
                    // titles, descriptions and track types.
                    Resources resources = getResources();

                    if (resources != null) {
                        // The builder is seeded with the current playlist's id and name.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs =  resources.getStringArray(descriptionsResId);
                            String[] types =  resources.getStringArray(trackTypesResId);

                            // build() runs on this worker thread, and a cancel from onStartCommand
                            // or onDestroy reaches it through builder.cancel().
                            expandedPlaylist = builder.addTracks(files, titles, descs, types).build();
                        }
                    }
                }

                // Is this thread supposed to be destroyed?
                if (builder != null && builder.isCancelled()) {
                    // This thread was supposed to be dead - exit immediately.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; only after that is the current playlist replaced
                    // and the broadcast sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
                    // EXPANDING failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Broadcast a PLAYLIST_EXPANDED event.
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before sending, so a receiver that calls getCurrentPlaylist gets
                    // the expanded playlist.
                    setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The save runs after the broadcast, so listeners learn of the expansion first
                    // and then get a separate PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
            } else if (SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The cancelled flag is not checked for SAVE. A null or empty filename, or no
                // current playlist, ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(Audio193287_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Sent only after loader.save has returned without an exception.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // The status is also put in the preferences file where any object will be able to read it.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Called from SAVE, and from EXPAND when saveAfterExpanding is set. The status goes from
     * SAVING to either SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This is safe because savePlaylist() only gets called from onHandleIntent()
        // in this service. If it gets called from here, it's in a non-UI thread.
        loader = new Playlist.PlaylistLoader(pl);
		if (loader == null)
        	return;
		try {
            // While this runs the status is SAVING, so onDestroy leaves the loader alone, but a
            // CANCEL still flags it through onStartCommand.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
		return;
    }

    /**
     * Returns null for a cancelled, failed, missing or stale playlist. On success the status is
     * FRESH, and AudioService is told before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try {
            // Taken before loading, so the time the load itself takes does not count towards the
            // age.
            long startTime = System.currentTimeMillis();
            // This is safe because loadPlaylist() only gets called from onHandleIntent()
            // in this service. If it gets called from here, it's in a non-UI thread.
            loader.load(this, filename);

			// A cancel without a failure leaves the status at LOADING, and onHandleIntent then
			// reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// Example: with maxAgeMillis at one day (86,400,000) and a playlist stamped 25 hours
			// (90,000,000 ms) before startTime, the age is over the limit, so the result is STALE.
			// A timestamp later than startTime gives a negative age, which is also STALE.
			long playlistAge = startTime - loader.timestamp;
			if (maxAgeMillis > 0L && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);

				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay before
			// the general one.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
    }

    /**
     * The current playlist is set before sending, so receivers can fetch it through
     * getCurrentPlaylist using the id they are given.
     */
    private void broadcastLoadedPlaylist(String filename, Playlist pl) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(pl);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /*
     * "cancelled" can go from FALSE to TRUE, but not from TRUE to FALSE. Once the user has
     * cancelled, it has to stay cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. That is why
     * CANCEL can reach a load or expansion that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (CANCEL.equals(action)) {
                cancelled = true;

                // If asynchronous task 'loader' is running, make sure it knows
                // that it must stop immediately.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                // Stop the builder immediately.
                if (builder != null)
                	builder.cancel();

                // Stop the service.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Each status change is written through to shared preferences, so readStatus sees it from
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveProperty("STATUS", status);
	}

	private void saveProperty(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously on the calling thread, so the value is stored
				// before setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

    /**
     * These helpers read preferences rather than the service field, so they work without a
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

	/**
	 * A null filename or playlist id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
	}
}
