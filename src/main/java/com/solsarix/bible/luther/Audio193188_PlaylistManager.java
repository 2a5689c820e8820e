/*
 * Background service that loads, expands and saves the audio playlist, handling one intent at a
 * time on IntentService's worker thread. onHandleIntent dispatches on the action. LOAD reads a
 * saved file, EXPAND builds a larger playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist. Each step records a PlaylistStatus in a field
 * and in shared preferences, so the static helpers can query it, and it reports its outcome by
 * local broadcast. CANCEL is handled in onStartCommand on the main thread, where it flags the
 * running loader and expander.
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

public class Audio193188_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread assigns them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set by a CANCEL intent and not reset in this class; once true, a LOAD in this instance
     * reports CANCELLED_LOADING and EXPAND stops before building.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the status stored in shared preferences; broadcastError and the NOT_LOADED broadcast
     * read this field for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
        		new Intent("com.solsarix.bible.luther.Audio193188.PlaylistManager.action.LOAD", null, context,
                Audio193188_PlaylistManager.class);
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
        // 0 means the saved playlist is accepted whatever its age
        intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only if reading neither failed nor was cancelled and the age check
     * passes. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * read sets no status, so it stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

        // The loader is kept in the field so that CANCEL or onDestroy can mark it CANCELLED while
        // load runs.
        playlistLoader = new Playlist.PlaylistLoader();

    	Playlist playlist = null;
        if (playlistLoader != null) {
            PlaylistStatus status;
            try {
                final long startTimeMillisecs = System.currentTimeMillis();

                playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age runs from the loader's timestamp to the start of this load. Example: a
					// limit of 86,400,000 ms and a file saved two hours earlier give 7,200,000 ms,
					// which passes. A timestamp later than the start gives a negative age, which
					// counts as stale.
					final long ageMillis = startTimeMillisecs - playlistLoader.timestamp;
					if (maxAgeMilliSecs <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMilliSecs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
				} else if (playlistLoader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
            } catch (FileNotFoundException e) {
            	status = PlaylistStatus.NOT_FOUND;
            	setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
            	status = PlaylistStatus.ERROR_LOADING;
            	setStatus(status);
            }
        }

    	return playlist;
    }

    public Audio193188_PlaylistManager() {
        super("Audio193188_PlaylistManager");
    }

    /**
     * Reads the stored status rather than a field, so it works from any context without a service
     * instance. It gives UNKNOWN when nothing has been stored, and valueOf throws if the stored
     * string matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

    	SharedPreferences sp = context.getSharedPreferences(
    			"com.solsarix.bible.luther.Audio193188.PlaylistManager",
    			Context.MODE_PRIVATE);
    	return sp != null && sp.contains("STATUS")
    			? PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : result;
    }

    public static String getPrefix() {
        return "com.solsarix.bible.luther.Audio193188.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
     * ERROR broadcast; success ends in SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);

    		playlistLoader = new Playlist.PlaylistLoader(playlist);

    		if (playlistLoader == null) {
    			return;
    		}
	        try {
	            playlistLoader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	            // The early return keeps the error status below for failures only.
	            return;
	        } catch (IOException e) {

				e.printStackTrace();
			}
    	}

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change goes to both the field and shared preferences, so in-process readers and
     * getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;

    	putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences sp = getSharedPreferences(
    			"com.solsarix.bible.luther.Audio193188.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so a getStatus call right after this sees the new
    			// value.
    			editor.commit();
    		}
    	}
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they reflect the last setStatus made by any
     * instance of this service.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All outcome broadcasts go through this local manager, so they reach only receivers
        // registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While the status is SAVING the loader is left alone; otherwise a running or pending
    	// loader is marked CANCELLED.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}

    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.solsarix.bible.luther.Audio193188.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
                // A missing extra gives a one-day limit, 60*60*24*1000 = 86,400,000 ms; intents
                // from createLoadIntent pass 0, which turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 60L * 60L * 24L * 1000L);

            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation beats any result: the CANCEL flag, or a cancelled loader or
					// expander, reports CANCELLED_LOADING even if a playlist was read.
					if (!(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_LOADED");
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        				// The playlist becomes current only after a load that succeeded and was
        				// not cancelled.
        				currentPlaylist = playlist;

                		broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
                		broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                		broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                		broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", status.name());
                		broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);

                		broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                	// A missing or empty file name fails at once, without touching the loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if ("com.solsarix.bible.luther.Audio193188.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a current playlist set earlier; without one it ends in
                // ERROR_EXPANDING, and the error broadcast carries no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                	final String id = playlist.id;

                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException.
                    final int resId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", 0);

                    final int descriptionsResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs both the flag and a non-empty file name.
                    final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's id and name, and it is
                            // stored in the field so that CANCEL can reach it.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                        	if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(resId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistBuilder builder = playlistExpander;
                                // The builder starts from the current playlist's folder before
                                // addTracks receives the four arrays.
                                builder.folder = playlist.folder;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancel state is checked after build, so a CANCEL that arrives during the
                    // build drops the built playlist and reports CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before it becomes current
                        // and is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (saveAfterExpanding) {
                        	// Saving runs in the same worker call after the EXPANDED broadcast,
                        	// moving the status on to SAVING and then to SAVED or ERROR_SAVING.
                        	savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.solsarix.bible.luther.Audio193188.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
            	// SAVE writes whatever playlist is current at this moment; with none, savePlaylist
            	// reports ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	savePlaylist(playlist, filename);
            } else if ("com.solsarix.bible.luther.Audio193188.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.solsarix.bible.luther.Audio193188.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;

                if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}

            	if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The super call still queues every intent, CANCEL included, for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
