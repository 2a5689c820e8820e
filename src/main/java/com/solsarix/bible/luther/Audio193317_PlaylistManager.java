/*
 * Runs playlist load, save and expand jobs off the main thread as an IntentService and reports
 * each outcome through local broadcasts. Callers send LOAD, SAVE or EXPAND intents, and
 * onHandleIntent runs them one at a time. CANCEL is acted on at once in onStartCommand, which sets
 * a flag and marks the current loader or builder cancelled. Every status change goes through
 * setStatus, which keeps an in-memory copy for broadcasts and onDestroy. It also persists that
 * status to shared preferences so the static helpers can query it from other components. SAVE and
 * EXPAND work on the static currentPlaylist, which successful load and expand broadcasts replace.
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

public class Audio193317_PlaylistManager extends IntentService {

	/**
	 * Equal to the action newLoadIntent builds, so intents from that factory land in the LOAD
	 * branch.
	 */
	private static final String ACTION_LOAD=getActionPrefix()+"action.LOAD";
	private static final String ACTION_SAVE=getActionPrefix()+"action.SAVE";
	// Handled in onStartCommand(), which cancels loading and expansion.
	private static final String ACTION_CANCEL=getActionPrefix()+"action.CANCEL";
	private static final String ACTION_EXPAND=getActionPrefix()+"action.EXPAND";

	// Extras use a different prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX="com.solsarix.bible.luther.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PLAYLIST_LOADED=getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED=getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED=getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED=getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR=getActionPrefix()+"broadcast.ERROR";

	private static final String EXTRA_STATUS=EXTRA_PREFIX+"STATUS";
	private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";

	/**
	 * Preference key under which setStatus persists the enum name and from which readStatus reads
	 * it back.
	 */
	private static final String STATUS="STATUS";

	private static final String PREFERENCES_NAME="com.solsarix.bible.luther.Audio193317.PlaylistManager";

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Shared across the process: SAVE and EXPAND read it, and broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded replace it just before sending.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and broadcastPlaylistNotLoaded copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Both are assigned on the worker thread and read on the main thread by onStartCommand and
	 * onDestroy to cancel work in progress; savePlaylist also reuses loader.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Only ever set to true, so once CANCEL arrives, any LOAD or EXPAND later handled by this same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return "com.solsarix.bible.luther.Audio193317.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; because it reads preferences, it reflects the
	 * last status written by any instance of the service, even one already destroyed.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ret=PlaylistStatus.UNKNOWN;
		SharedPreferences settings=cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null!=settings && settings.contains(STATUS)) {
			ret=PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING==readStatus(cw);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status=readStatus(cw);
		return PlaylistStatus.LOADING==status || PlaylistStatus.EXPANDING==status;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status=readStatus(cw);
		return PlaylistStatus.SAVING==status || PlaylistStatus.EXPANDING==status;
	}

	@SuppressWarnings("boxing")
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences settings=getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null!=settings) {
			SharedPreferences.Editor editor=settings.edit();
			if (null!=editor) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a status set on the worker thread is already
				// visible to readStatus when setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the persisted value in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		putStatus(STATUS,status);
	}

	public Audio193317_PlaylistManager() {
		super("Audio193317_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must be handled here because onHandleIntent runs intents one after another on a
		// single worker thread, so a queued cancel would only be seen after the running job ended.
		if (null!=intent) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled=true;
				if (null!=loader) {
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null!=expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent still reaches super and gets queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent newLoadIntent(Context cw, String filename) {
		Intent ret=new Intent(getActionPrefix()+"action.LOAD", null, cw, Audio193317_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, so a playlist loaded
		// this way is accepted however old it is.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	/**
	 * Returns null when the load is cancelled, invalid, stale, missing or fails. In the first case
	 * the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret=null;
		loader=new Playlist.PlaylistLoader();
		if (null!=loader) {
			try {
				// Taken before loading, so age is measured from the start of the load. Example:
				// maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now gives an age of
				// 90,000,000, which is stale.
				long now=System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()||loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long ageMillis=now-loader.timestamp;
					// Only a positive limit enables the check; a negative age, meaning a timestamp
					// later than now, also counts as stale.
					boolean stale=maxAgeMillis>0 && (ageMillis<0 || ageMillis>maxAgeMillis);
					if (stale) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						ret=loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file gives
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (null==playlist||null==filename||"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Overwrites the loader reference, so a later CANCEL marks this saver instead of an
		// earlier load; onDestroy skips cancelling it while the status is SAVING.
		loader=new Playlist.PlaylistLoader(playlist);
		if (null!=loader) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public void onDestroy() {
		// A running save is left alone; a running load is cancelled.
		if (PlaylistStatus.SAVING!=status) {
			if (null!=loader) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null!=expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel(); 
			}
		}
		super.onDestroy();
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null!=intent) {
			String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation so isLoadingOrExpanding reports true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (null==filename||"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
					Playlist playlist=loadPlaylist(filename,maxAgeMillis);
					// Cancellation from any source wins over the load result, even when
					// loadPlaylist returned a playlist.
					if (cancelled || (null!=loader && loader.isCancelled()) || (null!=expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else {
						if (null!=playlist) {
							broadcastPlaylistLoaded(filename, playlist);
							}
						else {
							// Receivers learn why from EXTRA_STATUS, which holds what loadPlaylist
							// last set, such as NOT_FOUND or STALE.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared playlist is when this intent is handled, not when it
				// was sent.
				Playlist playlist=currentPlaylist;
				savePlaylist(playlist,filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original=currentPlaylist;
				if (null==original) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// We have no filename, so we can't pass that along.
					broadcastError(null,null);
				}
				else {
					// Captured before building so the cancellation and error broadcasts carry the
					// id the expansion started from.
					String idWhenStarted=original.id;
					int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					boolean saveAfterExpanding=null!=filename && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist=null;
					// A CANCEL handled before this point stops the job before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,original.id);
						return;
					}
					else {
						if (null!=original) {
							Resources resources=getResources();
							if (null!=resources) {
								// Published in the field so CANCEL and onDestroy can reach the
								// builder while addTracks runs.
								expander=new Playlist.PlaylistBuilder(original.id,original.name);
								if (null!=expander) {
									// Read in the track data
									String[] files=resources.getStringArray(filesResId);
									String[] titles=resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlist = expander.
											addTracks(files,titles,descriptions,trackTypes).
											build();
								}
							}
						}
					}
					// A cancelled builder is reported as cancelled even when build() returned a
					// playlist.
					if (null!=expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, idWhenStarted);
					}
					else if (null!=playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							// The save then sets SAVING and SAVED or ERROR_SAVING, so the
							// persisted status ends on the save result, not EXPANDED, and a second
							// broadcast follows the expanded one.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, idWhenStarted);
					}
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Our onStartCommand() method cancels expansion and loading.
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (null!=playlist) {
			Intent intent=new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			// Receiver filters must list the default category, because every category on an intent
			// has to appear in a filter for it to match.
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so a receiver calling getCurrentPlaylist sees the loaded
			// playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		// Omitted rather than put as null; receivers get null from getStringExtra either way.
		if (null!=filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null!=playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null!=playlist) {
			Intent intent=new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
