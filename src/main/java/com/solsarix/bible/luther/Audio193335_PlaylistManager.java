/*
 * Runs playlist work on an IntentService worker thread: loading from a file, expanding with tracks
 * from string-array resources, and saving, chosen by the intent action, with each outcome sent as
 * a local broadcast. Status is kept in a volatile field and also written to a private
 * SharedPreferences file under STATUS, so static helpers such as isLoading can read it from any
 * ContextWrapper. The static current playlist links the actions: LOAD sets it, EXPAND replaces it
 * with the built version, and SAVE writes it out. A CANCEL intent is handled in onStartCommand
 * before queuing; it flags the active loader or builder, and onHandleIntent checks those flags
 * after each long step.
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

public class Audio193335_PlaylistManager extends IntentService {
	
	// A max age of 0 disables the staleness check when loading.
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent("com.solsarix.bible.luther.Audio193335.PlaylistManager.action.LOAD",
				null, c, Audio193335_PlaylistManager.class);
		// These extra keys use the PlaylistManager prefix without Audio193335, which is what
		// onHandleIntent reads back.
		i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	public Audio193335_PlaylistManager() {
		super("Audio193335_PlaylistManager");
	}
	
	/**
	 * Differs from the preferences file name used by readStatus and putStatus only by its trailing
	 * dot.
	 */
	static final String PREFS_PREFIX = "com.solsarix.bible.luther.Audio193335.PlaylistManager.";
	
	public static String getPrefsPrefix() {
		return Audio193335_PlaylistManager.PREFS_PREFIX;
	}
	
	static final String PREFS_STATUS = "STATUS";
	
	/**
	 * EXPAND and SAVE read this static playlist, so setting it here changes what those actions
	 * work on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		Audio193335_PlaylistManager.currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio193335_PlaylistManager.currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand isLoading,
	 * isExpanding and isSaving all return true.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus currStatus = readStatus(context);
		return currStatus == PlaylistStatus.LOADING 
				|| currStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus currStatus = readStatus(context);
		return currStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus currStatus = readStatus(context);
		return currStatus == PlaylistStatus.SAVING 
				|| currStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an IO error. All but a
	 * cancel change the status here; a cancel leaves it as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMs) {
		// The loader is kept in a field so that onDestroy and a CANCEL in onStartCommand can mark
		// it cancelled while load runs.
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			Playlist p = null;
			try {
				// The time is taken before reading, so the age is measured from when loading
				// began.
				final long currTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(this.loader.isCancelled() == true || this.loader.hasFailed() == true) {
					if(this.loader.hasFailed() == true) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}
				// Example: currTime 1,000,000 and timestamp 900,000 give d = 100,000; with a
				// one-day maximum of 86,400,000 this is fresh, with a maximum of 50,000 it is
				// STALE.
				final long d = currTime - this.loader.timestamp;
				if(maxAgeInMs > 0 && (d < 0 || d > maxAgeInMs)) // Too long ago. Or maybe clock has been set backwards?
				 {
					this.setStatus(PlaylistStatus.STALE);
					return p;
				}
				// AudioService hears of the playlist here, before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				p = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
							}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return p;
		}
		return null;
	}
	
	private void savePlaylist(final Playlist p, final String filename) {
		// An invalid argument still produces an ERROR broadcast, with the filename extra left out
		// when it is null.
		if(p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist to write it; onDestroy does not mark a loader cancelled
		// while status is SAVING.
		this.loader = new Playlist.PlaylistLoader(p);
		if(this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// PLAYLIST_SAVED is sent only after save returns normally; an IOException falls
			// through to ERROR_SAVING below.
			this.sendPlaylistSaved(filename);
			return;
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	/**
	 * These three fields are written on the main thread by onStartCommand and read on the worker
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
    
    /**
     * Starts as UNKNOWN in each new instance; the persisted copy read by readStatus keeps the last
     * value across instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Cancels a pending or running loader unless a save is under way, and a running or pending
    	// builder in every case.
    	if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() == true || this.loader.isRunning() == true))
    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if(this.expander != null && (this.expander.isRunning() == true || this.expander.isPending() == true))
    		this.expander.cancel();
    	super.onDestroy();
    }

	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
        	final String action = intent.getAction();
        	// CANCEL is acted on here because onHandleIntent runs intents one at a time and would
        	// only reach this one after the current work ends.
        	if("com.solsarix.bible.luther.Audio193335.PlaylistManager.action.CANCEL".equals(action)) { 
        		this.cancelled = true;
        		if(this.loader != null) {
        			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
    			if(this.expander != null) {
    				this.expander.cancel();
    			}
        		this.stopSelf();
        	}
         }
		 // The CANCEL intent is still queued by the superclass; its branch in onHandleIntent does
		 // nothing.
		 return super.onStartCommand(intent, flags, startId); 
     }
    
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.solsarix.bible.luther.Audio193335.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the filename is checked, so status readers see the work has
			// started.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
			// A missing extra means a one-day limit; createLoadIntent passes 0 explicitly, which
			// turns the age check off.
			final long maxAgeInMs = intent
					.getLongExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS",
							DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeInMs);
			// loadPlaylist returns null on cancel without changing status, so CANCELLED_LOADING is
			// set here instead.
			if (this.cancelled == true || (this.loader != null && this.loader.isCancelled() == true)
					|| (this.expander != null && this.expander.isCancelled() == true)) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			// The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND or
			// ERROR_LOADING as set by loadPlaylist.
			if (playlist == null) {
				final Intent bcIntent = new Intent();
				bcIntent.setAction("com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", this.status
						.name());
				bcIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(bcIntent);
				
			}
			else
			{
				if(playlist != null) {
					final Intent bcIntent = new Intent();
					bcIntent.setAction("com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist get the new one.
					Audio193335_PlaylistManager.currentPlaylist = playlist;
					bcIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
					bcIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(bcIntent);
				}
			}
		} else if ("com.solsarix.bible.luther.Audio193335.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist p = Audio193335_PlaylistManager.currentPlaylist;
			if(p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			final String playlistId = p.id;
			// Each resource id defaults to 0 when its extra is absent, and is passed as is to
			// getStringArray.
			final int files_res_id = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titles_res_id = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptions_res_id = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int track_types_res_id = intent.getIntExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String save_filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
			// A null or empty filename turns saving off.
			final boolean save_after = save_filename != null && "".equals(save_filename) == false
					&& intent.getBooleanExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;
			// The flag is set by a CANCEL sent to this service instance before this intent was
			// handled.
			if(this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, p.id);
				return;
			}
			else if(p != null) {
				final Resources rs = this.getResources();
				if(rs != null) {
					// The builder keeps the id and name of the current playlist.
					this.expander = new Playlist.PlaylistBuilder(p.id, p.name);
					if(this.expander != null) {
						final String[] filenames = rs.getStringArray(files_res_id);
						final String[] titles = rs.getStringArray(titles_res_id);
						final String[] descriptions = rs.getStringArray(descriptions_res_id);
						final String[] track_types = rs.getStringArray(track_types_res_id);
						final Playlist.PlaylistBuilder builder = this.expander;
						// The four arrays go to addTracks in the order filenames, titles,
						// descriptions, track types.
						expandedPlaylist = builder.addTracks(filenames, titles, descriptions, track_types).build();
					}
				}
			}
			// A cancel during building is only noticed here, after build has returned.
			if(this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
				return;
			}
			if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the static playlist is replaced and
				// PLAYLIST_EXPANDED is sent.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if(expandedPlaylist != null) {
					final Intent bcIntent = new Intent();
					bcIntent.setAction("com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio193335_PlaylistManager.currentPlaylist = expandedPlaylist;
					bcIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(bcIntent);
				}
				// Saving runs in the same call, so status goes from EXPANDED to SAVING and then
				// SAVED or ERROR_SAVING.
				if(save_after == true) {
					this.savePlaylist(expandedPlaylist, save_filename);
				}
		}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
		}
		} else if ("com.solsarix.bible.luther.Audio193335.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the last LOAD or EXPAND stored; a null playlist ends in
			// ERROR_SAVING via savePlaylist.
			final Playlist p = Audio193335_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME");
			this.savePlaylist(p, filename);
		} else if ("com.solsarix.bible.luther.Audio193335.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	private void sendPlaylistSaved(final String filename) {
		final Intent bcIntent = new Intent();
		bcIntent.setAction("com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(bcIntent);
	}
	
	/**
	 * The STATUS extra carries the reason; filename and playlist id are added only when non-null.
	 */
	private void sendError(final String filename, final String playlistId) {
		final Intent bcIntent = new Intent();
		bcIntent.setAction("com.solsarix.bible.luther.Audio193335.PlaylistManager.broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS", this.status
				.name());
		if(filename != null)
			bcIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			bcIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(bcIntent);
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final PlaylistStatus prevStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = context.getSharedPreferences(
				"com.solsarix.bible.luther.Audio193335.PlaylistManager", Context.MODE_PRIVATE);
		// Returns UNKNOWN when the key has never been written; otherwise the stored name is turned
		// back into the enum constant.
		return p == null || p.contains(PREFS_STATUS) == false ? prevStatus : PlaylistStatus.valueOf(p.getString(
				PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	}
	
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences p = this.getSharedPreferences(
				"com.solsarix.bible.luther.Audio193335.PlaylistManager", Context.MODE_PRIVATE);
		if(p == null) {
			return;
		}
		final SharedPreferences.Editor e = p.edit();
		if(e == null) {
			return;
		}
		e.putString(key, status.name());
		// commit writes synchronously, so the new status is stored before any broadcast that
		// follows setStatus.
		e.commit();
	}
	
	/**
	 * Every status change goes through here, keeping the field and the stored copy in step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		this.putStatus(Audio193335_PlaylistManager.PREFS_STATUS, this.status);
	}

}
