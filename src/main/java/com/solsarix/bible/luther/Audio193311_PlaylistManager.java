/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. Every step records a PlaylistStatus
 * both in the status field and in private SharedPreferences, so other components can poll it
 * through readStatus and the is-checks without binding to the service. Loading reads a playlist
 * file and rejects it when it is older than the requested max age. Expanding builds a new playlist
 * from the static current playlist plus string-array resources and can save it afterwards, while
 * saving writes the current playlist to a file. A loaded or expanded playlist becomes the static
 * current playlist that later requests use, and a cancel request handled on the main thread in
 * onStartCommand flags the running loader or builder so the worker reports a cancelled outcome.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio193311_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers: set on a successful load or expansion and
	 * read as the source for expand and save requests. It stays null until one of those succeeds
	 * or setCurrentPlaylist is called, and an expand or save on null ends in an error status.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Created in onCreate; every outcome broadcast goes through it and so stays within this app's
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. Holds the loader of the latest load or save, since savePlaylist replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder of the latest expansion, kept in a field so a cancel or onDestroy can stop it
	 * mid-build. It stays set afterwards, so its cancelled state also counts against a later load
	 * in this instance.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * In-memory copy of the last status written by setStatus; the broadcasts read their
	 * EXTRA_STATUS from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared in this class, so each later load or expand
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
    /**
     * A max age of 0 turns the staleness check off, so a load started here accepts the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context c, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, c, Audio193311_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    	return intent;
    }
    
    public static String getPreferencePrefix() {
    	return "com.solsarix.bible.luther.Audio193311.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist2) {
    	Audio193311_PlaylistManager.currentPlaylist = playlist2;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any component's context even while
     * the service is not running, and reflect the last status written.
     */
    static boolean isExpanding(ContextWrapper c) {
    	PlaylistStatus status2 = readStatus(c);
    	
		return (status2 == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status2 = readStatus(c);
    	
		return (
				(status2 == PlaylistStatus.LOADING) ||
				(status2 == PlaylistStatus.EXPANDING) 
				);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status2 = readStatus(c);
    	
		return (
				(status2 == PlaylistStatus.SAVING) ||
				(status2 == PlaylistStatus.EXPANDING) 
				);
    }
    
    /**
     * Returns UNKNOWN when no status has been written yet. The stored string goes through valueOf,
     * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant;
     * writeStatus only stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus status2 = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences shareprefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (shareprefs != null) {
			if (shareprefs.contains(KEY_STATUS)) {
				status2 = PlaylistStatus.valueOf(shareprefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status2;
    }
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio193311_PlaylistManager() {
        super("Audio193311_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread while onHandleIntent may be busy on the worker, which is why
	    // cancel acts here instead of waiting in the queue behind the work it should stop.
	    if(intent != null) {
	        String action = intent.getAction();
	        
		    if(ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	
		        if (loader != null) {
		        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        
		        if (builder != null) {
		        	builder.cancel();
		        }
		
		        // stopSelf leads to onDestroy, which cancels the loader and builder again if they
		        // are still running or pending.
		        stopSelf();
		    }
	    }
    	
        // Every intent, a cancel included, is still passed on to be queued; a cancel that reaches
        // onHandleIntent does nothing there.
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onDestroy() {
        // A save in progress is never interrupted. A loader is marked cancelled only if it is
        // still running or pending.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
        	builder.cancel();
        }

    	super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
            	// reports true for the whole request.
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra get DEFAULT_MAX_AGE_MILLISECS.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                if ((filename != null) && (!"".equals(filename))) {
                	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                	
                    // Cancellation outranks a result: even a playlist already passed to
                    // AudioService is reported as CANCELLED_LOADING and never becomes the current
                    // playlist. The builder check also catches an expansion cancelled earlier in
                    // this instance.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                    	broadcastPlaylistLoaded(filename, loadedPlaylist);
                    } else {
                    	broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                	// A null or empty filename fails at once, with no loader created.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Read once into a local so the null check and all later uses see the same
            	// playlist even if setCurrentPlaylist is called meanwhile.
            	Playlist originalPlaylist = currentPlaylist;

            	if (originalPlaylist != null) {
	            	Playlist expandedPlaylist = null;
	            	// Captured before building so error broadcasts can name the playlist even when
	            	// no expanded one exists.
	            	String expandedPlaylistId = originalPlaylist.id;

	            	// Each missing extra yields resource id 0.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	            	String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	            	// An absent or empty filename turns saving off.
	            	boolean saveAfterExpanding = ((saveFilename != null) && !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	
	            	// A cancelled expansion is reported once and stops here
	            	if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, originalPlaylist.id);
	                	return;
	            	} else if (originalPlaylist != null) {
		            	Resources r = getResources();
		            	
		            	if (r != null) {
			                // Stored in the field before tracks are added so a cancel arriving
			                // mid-build can reach it.
			                builder = (originalPlaylist != null ?
			        	        	new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name) :
			        	        	null
			                		);
			        		
			                if (builder != null) {
			                	String[] newFiles = r.getStringArray(filesResId);
			                	String[] newTitles = r.getStringArray(titlesResId);
			                	String[] newDescriptions = r.getStringArray(descriptionsResId);
			                	String[] newTrackTypes = r.getStringArray(trackTypesResId);
			                	
			                	// One read of the volatile field serves the whole add-and-build
			                	// chain.
			                	Playlist.PlaylistBuilder playlistBuilder = builder;

			                	expandedPlaylist =	playlistBuilder
			        							  	.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes)
			        							  	.build();
			                }
		            	}
	            	}
	            	
	                // A builder cancelled while it ran is reported as a cancelled expansion.
	                if ((builder != null) && (builder.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, expandedPlaylistId);
	                } else if (expandedPlaylist != null) {
	                	// The status is written and AudioService told before the broadcast, and
	                	// broadcastPlaylistExpanded makes this the current playlist; a requested
	                	// save comes last and moves the status through SAVING to SAVED or
	                	// ERROR_SAVING.
	                	setStatus(PlaylistStatus.EXPANDED);

	                	AudioService.onPlaylistExpanded(expandedPlaylist);
	                	
	                	broadcastPlaylistExpanded(expandedPlaylist);
	                	
	                	if (saveAfterExpanding) {
	                		savePlaylist(expandedPlaylist, saveFilename);
	                	}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, expandedPlaylistId);
	                }
            	} else {
            		// Reached when there is no current playlist to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Setting SAVING here keeps onDestroy, which checks for it, from cancelling the
            	// loader the save uses.
            	setStatus(PlaylistStatus.SAVING);
            	
            	// A null current playlist makes savePlaylist report ERROR_SAVING.
            	Playlist playlistToSave = currentPlaylist;
            	
            	String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

            	savePlaylist(playlistToSave, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load is not cancelled, has not failed, is not stale and
     * found its file; every other outcome returns null and leaves its status for the caller's
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
    	// Kept in the field so a cancel can flag it while load runs on this thread.
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
    		try {
    	    	// Taken before the read, so the time spent loading does not count toward the age.
    	    	long start = System.currentTimeMillis();
    			loader.load(this, filename);
    	    	// Age is the load start time minus timestamp. With the 24-hour default of
    	    	// 86,400,000 ms, a file generated 25 hours earlier has age 90,000,000 and is
    	    	// STALE. A timestamp later than the start gives a negative age and is also
    	    	// STALE.
    	    	long age = start - loader.timestamp;
    	    	
    	    	// A failed read sets ERROR_LOADING, and the not-loaded broadcast carries that status.
    	    	if (loader.isCancelled() || loader.hasFailed()) {
    	    		// Leave the playlist unloaded
    	    		if (loader.hasFailed()) {
    	    			setStatus(PlaylistStatus.ERROR_LOADING);
    	    		}
    	    	} else if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                	setStatus(PlaylistStatus.STALE);
    	    	} else {
	    			loadedPlaylist = loader.getPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);

                	// AudioService hears of the playlist before the caller broadcasts it or makes
                	// it current.
                	AudioService.onPlaylistLoaded(loadedPlaylist);
    	    	}
			} catch (FileNotFoundException e) {
            	// This catch must come before the IOException one because FileNotFoundException is
            	// a subclass of it.
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
    	return(loadedPlaylist);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);                    		            	
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn why from this status: STALE, NOT_FOUND or ERROR_LOADING.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(i);
    	
    	return;
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
    	if (loadedPlaylist != null) {
    		// Save the current playlist in Audio193311_PlaylistManager
    		this.setCurrentPlaylist(loadedPlaylist);
    		
			// The playlist is made current before the broadcast, so a receiver calling
			// getCurrentPlaylist already sees it.
			Intent i = new Intent();
			i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);                    		            	
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			
			broadcaster.sendBroadcast(i);
    	}
    	
    	return;
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
    	if (expandedPlaylist != null) {
    		// Save the current playlist in Audio193311_PlaylistManager
    		currentPlaylist = expandedPlaylist;
    		
			Intent i = new Intent();
			i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);                    		            	
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			
			broadcaster.sendBroadcast(i);
    	}
    	
    	return;
    }

	/**
	 * Serves both the save action and save-after-expand. A null playlist or a null or empty
	 * filename fails without touching the loader.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String playlistFilename) {
		if ((playlistToSave == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
	    	// Needed on the save-after-expand path, where the status is still EXPANDED; it also
	    	// keeps onDestroy from cancelling this loader.
	    	setStatus(PlaylistStatus.SAVING);

			// Replaces any loader from an earlier load, so a cancel request now flags the save
			// loader instead.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			
			if (loader != null) {
				try {
			    	loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
    }

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, playlistFilename);

		broadcaster.sendBroadcast(i);
	}
    
	/**
	 * Every status change goes through here so the field and the persisted value stay equal.
	 */
	private void setStatus(PlaylistStatus status2) {
		status = status2;
		writeStatus(KEY_STATUS, status);
	}

	private void writeStatus(String statusKey, PlaylistStatus status2) {
		SharedPreferences shareprefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (shareprefs != null) {
			SharedPreferences.Editor editor = shareprefs.edit();
    		if (editor != null) {
    			editor.putString(statusKey, status2.name());
    			// commit writes synchronously, so readStatus in other components sees the new
    			// status before the following broadcast goes out.
    			editor.commit();
    		}
		}
    }
	
    /**
     * EXTRA_STATUS carries the failure kind, such as ERROR_SAVING or CANCELLED_EXPANDING; the
     * filename and playlist id extras are added only when known, so receivers must allow for
     * either one missing.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());			
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(i);
		
		return;
    }

    /**
     * 86,400,000 ms; the product fits in an int before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
    private static final String PREFERENCES_NAME = "com.solsarix.bible.luther.Audio193311.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.solsarix.bible.luther.Audio193311.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solsarix.bible.luther.Audio193311.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solsarix.bible.luther.Audio193311.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solsarix.bible.luther.Audio193311.PlaylistManager.action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = "com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.solsarix.bible.luther.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
