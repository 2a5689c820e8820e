/*
 * Shows one audio playlist with player controls, a track list and per-track menus, and drives
 * playback through a bound audio service rather than playing anything itself. The playlist is
 * built directly from resource arrays or, when those arrays make it expandable, loaded and
 * expanded by the playlist manager service, whose results arrive as local broadcasts. onStart
 * binds the audio and cache services and registers the receivers, and onStop undoes all of it, so
 * service-dependent code checks for a null service before use. Commands go out as action intents
 * started on the service. State, position and title broadcasts come back and update the controls
 * only when isPlayingPlaylist finds the service holding this playlist. Shuffle and repeat choices
 * are written to shared preferences and copied onto both the activity's playlist and the
 * service's.
 */
package com.solsarix.bible.luther;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solsarix.bible.luther.AudioService.PlaybackState;
import com.solsarix.bible.luther.CacheItem.CacheState;
import com.solsarix.bible.luther.Playlist.AdvanceReason;
import com.solsarix.bible.luther.Playlist.ExpandMode;
import com.solsarix.bible.luther.Playlist.PlaylistBuilder;
import com.solsarix.bible.luther.Playlist.RepeatMode;
import com.solsarix.bible.luther.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as row-click listener and context-menu
 * builder for the playlist adapter; refreshPlaylistView passes this instance to the adapter for
 * all three roles.
 */
public class Audio193223 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean enabled = true;
    /**
     * Shared by all instances; shouldShowAds asks it whether ads are enabled for this activity.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

  /**
   * Handles playback-service broadcasts between onStart and onStop, the span in which it is
   * registered with the local broadcast manager.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlaybackState state;

			// If this activity isn't the one playing, ignore the broadcast
			if (!isPlayingPlaylist()) return;

			if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
				@SuppressWarnings("unused") int playerType = intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant; valueOf
				// throws for a missing or unknown name.
				state = PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						// onStop clears seekBar, so a Stopped broadcast that arrives before
						// updateControls runs again looks the view up afresh.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						setPlayButtonVisible(false);
						stopBlink();
						// The title is blanked only when it shows something other than the
						// no_track text, so a no-track message stays on screen after a stop; a
						// null statusText also leaves the title alone.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							// Preparing shows the service's now-playing text at once and, through
							// setPlayButtonVisible(true), the pause button, with the position
							// reset to the start.
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonVisible(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// Playing rereads duration and position from the service via
						// updateControls, which also restarts the once-per-second progress
						// updater.
						updateControls();
						setPlayButtonVisible(true);
						stopBlink();
						break;
					case Paused:
						setPlayButtonVisible(false);
						// A pause makes the current-time label blink and shows the play button;
						// Stopped, Preparing and Playing each call stopBlink, which also makes the
						// label visible again.
						if (blinkController != null) blinkController.start();
						break;
					default:
				}
				// Refresh the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are rebound after every state broadcast, including states the switch does
				// not handle.
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Same units as getCurrentPosition, which the seek bar and TimeFormatter use
					// everywhere in this class.
					int current = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
					seekBar.setProgress(current);
					setCurrentTime(TimeFormatter.format(current));
				}
				return;
			}
			if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. A non-empty text becomes an empty title
				// when the service is already stopped and the title is not showing no_track,
				// matching the Stopped case; for example the text "Track 1" arriving after a stop
				// leaves the title blank.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
				// A null message keeps the current title; any other message replaces it until the
				// next title update.
				String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
				return;
			}
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
			}
    }
  }

  /**
   * Handles the playlist manager's answers to the load, expand and save requests sent by
   * loadPlaylist, expandPlaylist and savePlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;
			boolean updateAudioService;
			RepeatMode repeatMode;
			ShuffleMode shuffleMode;
			Playlist newPlaylist;

			if ("com.solsarix.bible.luther.Audio193223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so it compares the service's playlist
				// with the old one: true when the service has no playlist or holds this activity's
				// playlist.
				updateAudioService = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist))
				);
				// Keep settings for repeat mode and shuffle mode (copied below)
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The manager's result is taken from its static holder rather than from the
				// intent; a null result leaves the current playlist and the views untouched.
				newPlaylist = Audio193223_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The modes read above came from preferences or the old playlist and are
					// copied onto the new object, so a load does not reset the user's choices.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Keep the current track
					mergePlaylistStates(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist, now carrying the current modes and track index, is
					// written back through the manager.
					savePlaylist();
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						// Each hand-off of a playlist to the service in this class also resets
						// startPosition to 0.
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null) {
						// A playlist can arrive while this playlist is paused in the service;
						// blinking is restarted so the paused state stays visible.
						if (isPlayingPlaylist()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (blinkController != null) blinkController.start();
							}
						}
					}
				}
				return;
			}
			if ("com.solsarix.bible.luther.Audio193223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager could not load a saved playlist, the playlist is rebuilt from
				// the resource arrays; the manager then answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
				return;
			}
			if ("com.solsarix.bible.luther.Audio193223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, except that nothing is saved here, since
				// expandPlaylist already asks the manager to save after expanding, and
				// updateControls is not called.
				updateAudioService = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist))
				);
				// Keep settings for repeat mode and shuffle mode (copied below)
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio193223_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Keep the current track
					mergePlaylistStates(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh indicator is collapsed even when no playlist came back, so it does
				// not stay expanded after a finished expansion.
				hideRefreshing();
				return;
			}
			if ("com.solsarix.bible.luther.Audio193223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.solsarix.bible.luther.Audio193223.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has a
				// visible effect, ending the refresh indicator that expandPlaylist started.
				status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus resultStatus = PlaylistStatus.valueOf(status);

					switch (resultStatus) {
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
					}
				}
				return;
			}
    }
  }

	/**
	 * Background pass that reconciles the cache service's records for this playlist with the files
	 * on disk and with the player's state, returning Boolean.TRUE when it changed any record so
	 * onPostExecute can rebind the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; each step of doInBackground reads the playlist and both
		 * services through it.
		 */
		Audio193223 activity;

		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// result is false.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				return Boolean.valueOf(changed);
			}

			// Read once per pass; with caching disabled no file is treated as found, so every item
			// marked as downloaded loses its flag.
			boolean cachingEnabled = CachePreferences.isCacheEnabled();
			boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				// Player state only applies to items when the service holds this playlist;
				// otherwise the comparison item is AudioItem.empty().
				boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int max = activity.playlist.size();
				for (int i = 0; i < max; i++) {
					// Checked for each item, so cancel(true) from onStop ends the loop at the next
					// item.
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String itemUri = item.uri;
					boolean thisIsCurrent = item.isSameAs(currentItem);

					if (activity.cacheService.hasItem(itemUri)) {
						CacheItem li = activity.cacheService.getItem(itemUri);
						CacheState cacheState;
						boolean fileFound = false;

						// An item flagged as downloaded keeps the flag only if caching is on, it
						// has a file name, and that file exists under the cache path; for example
						// a deleted file turns the flag off and marks the pass as changed.
						if (li.downloaded) {
							if (cachingEnabled && activity.cacheService != null &&
									li.fileName != null && li.fileName.length() > 0) {
								String filePath = activity.cacheService.getItemPath(li.fileName);
								File f = new File(filePath);
								if (f.exists()) {
									fileFound = true;
								}
							}
							if (! fileFound) {
								activity.cacheService.setItemDownloaded(itemUri, false);
								changed = true;
							}
						}
						else {
							// An item in DOWNLOADED state without the flag is repaired either way:
							// the flag is set if the file exists, otherwise the state drops to
							// NONE, and both count as a change.
							if (li.state == CacheState.DOWNLOADED) {
								if (cachingEnabled && activity.cacheService != null &&
										li.fileName != null && li.fileName.length() > 0) {
									String filePath = activity.cacheService.getItemPath(li.fileName);
									File f = new File(filePath);
									if (f.exists()) {
										fileFound = true;
									}
								}
								if (fileFound) {
									activity.cacheService.setItemDownloaded(itemUri, true);
								}
								else {
									activity.cacheService.setItemState(itemUri, CacheState.NONE);
								}
								changed = true;
							}
						}
						// The state is read from the entry fetched before the updates above.
						cacheState = li.state;

						// With automatic downloads on, queued downloads are started. Live streams and
						// items that are not downloadable are never downloaded.
						if (autoDownload && cacheState == CacheState.QUEUED) {
							if (item.isDownloadable() && ! item.type.isLiveStream()) {
								activity.cacheService.startDownload(item.uri);
							}
						}
						else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
							// If this Activity is not currently playing playlist, or
							// this is not the current track, then set state to STOPPED.
							if (! playingPlaylist || ! thisIsCurrent) {
								activity.cacheService.setItemState(itemUri, CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// The current item of the playing playlist gets a state that mirrors the
					// player, STREAMING or PLAYING while playing and PAUSED while paused; this
					// runs even for items the cache has no record of, and a stopped player leaves
					// the state unchanged.
					if (playingPlaylist && thisIsCurrent) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setItemState(itemUri, CacheState.STREAMING);
							}
							else {
								activity.cacheService.setItemState(itemUri, CacheState.PLAYING);
							}
							changed = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.cacheService.setItemState(itemUri, CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else {
				// With no audio service only the disk reconciliation runs; playback states are
				// left as they are.
				int max = activity.playlist.size();
				for (int i = 0; i < max; i++) {
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String itemUri = item.uri;

					if (activity.cacheService.hasItem(itemUri)) {
						CacheItem li = activity.cacheService.getItem(itemUri);
						CacheState cacheState;
						boolean fileFound = false;

						if (li.downloaded) {
							if (cachingEnabled && activity.cacheService != null &&
									li.fileName != null && li.fileName.length() > 0) {
								String filePath = activity.cacheService.getItemPath(li.fileName);
								File f = new File(filePath);
								if (f.exists()) {
									fileFound = true;
								}
							}
							if (! fileFound) {
								activity.cacheService.setItemDownloaded(itemUri, false);
								changed = true;
							}
						}
						else {
							cacheState = li.state;
							if (cacheState == CacheState.DOWNLOADED) {
								if (cachingEnabled && activity.cacheService != null &&
										li.fileName != null && li.fileName.length() > 0) {
									String filePath = activity.cacheService.getItemPath(li.fileName);
									File f = new File(filePath);
									if (f.exists()) {
										fileFound = true;
									}
								}
								if (fileFound) {
									activity.cacheService.setItemDownloaded(itemUri, true);
								}
								else {
									activity.cacheService.setItemState(itemUri, CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		protected final void onCancelled() {
		}

		/**
		 * A cancelled task or a pass with no changes leaves the list as it is; otherwise all rows
		 * are rebound.
		 */
		protected final void onPostExecute(Object result) {
			Boolean bResult = (Boolean)result;
			boolean changed = bResult.booleanValue();

			if (isCancelled() || ! changed) return;

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Connection for the audio service. On connect it takes the service from the binder, syncs the
	 * two playlists and consumes any pending auto-play request; the service obtained can be null,
	 * which the checks below allow for.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// Runs before the playlist sync below, so it reflects whatever playlist the service
			// already held; the icon updates at the end run after the sync.
			updateControls();

			if (audioService != null) {
				// If paused, blink the current time
				if (isPlayingPlaylist()) {
					if (audioService.getState() == PlaybackState.Paused) {
						if (blinkController != null) blinkController.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				// Adopt the service playlist if it is this activity's playlist,
				// otherwise hand this activity's playlist to the service.
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this activity's playlist;
				// a service holding a different non-empty playlist keeps it, and this activity's
				// playlist is left as is.
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						{
							// Taking the service's instance means the activity and the service
							// share one Playlist object, so index and mode changes made on either
							// side are seen by both.
							playlist = svcPlaylist;
						}
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(svcPlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Since && binds tighter than ||, the track plays when the service is stopped, or
				// when it is paused on some other playlist. Example: autoPlayTrack 3 with the
				// service paused on this playlist does not play, yet the request is still cleared.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Icons are drawn after any playlist swap above, with modes taken from preferences
			// first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
    }
    @Override
    public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
    }
	};

	/**
	 * Connection for the cache service; selectCacheFile runs before mergeAndDelete, which is given
	 * this activity's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio193223_cache.dat");
    }
    @Override
    public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
    }
	};

	/**
	 * ARGB colors, white with alpha 0xdf; applyThemeColors replaces both.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Background of the controls bar, set by applyColors only when a color is supplied.
	 */
	private int musicControlsColor;
	private boolean serviceBound = false;
	/**
	 * Set when a bind has been started but onServiceConnected may not have run yet; it stops
	 * onStart from binding twice and tells onStop to unbind.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by the blink runnable on each tick; decides whether the time label is shown or
	 * hidden next.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it; track-info
	 * callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track index to start once both the playlist and the service are ready; -1 means none. Saved
	 * across recreation.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Track info dialog contents; filled by the metadata callbacks and showTrackInfo, read by
	 * onPrepareDialog and saved in onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while the track info dialog is up; its OK button and cancel reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; other methods
	 * compare it with no_track.
	 */
	private String statusText;
	/**
	 * Item whose info is being fetched; onPrepareDialog for dialog 3 reads it, and it survives
	 * recreation as a Parcelable.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose status page was bad or missing; isNewTrackInfoHtml uses it to
	 * skip fetching that page again.
	 */
	volatile String lastBadTrackInfoHtml;
	private View trackInfoView;

	/**
	 * Reposts itself every 1000 ms while the service is playing, so it stops on its own once
	 * playback pauses or stops; updateControls starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar == null) return;
				int progress = audioService.getCurrentPosition();
				// getCurrentPosition returns -1 when no position is available, and the label then shows
				// 0:00.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Repost with a delay
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True only when both exist and isSamePlaylist matches the service's playlist, which need not
	 * be the same object.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		Playlist svcPlaylist = audioService.getPlaylist();
		return playlist.isSamePlaylist(svcPlaylist);
	}

  /**
   * Makes trackIndex current, hands the playlist to the service and starts its play action. The
   * item is looked up through the adapter, so nothing plays before refreshPlaylistView has set
   * one, or while audioService is still null.
   */
  private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Look up the item through the adapter, if available.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The play action and class come from the service object, so the intent targets the
			// service's own class.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces the next setTrackTitle to look the view up again.
			trackTitleView = null;
			// If the service object exists but the connection is down, the same intent is used to
			// bind again; the controls are then refreshed by onServiceConnected instead of here.
			if (! serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * Looks the view up once and caches it; does nothing when the layout has no such view.
	 * setTotalTime and setTrackTitle follow the same pattern.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// Recorded before the view check, so statusText reflects the requested title even when the
		// view is absent.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Shows the pause button only when playing is true and this activity's playlist is the
	 * service's; any other case shows the play button. For example playing=true while the service
	 * plays another playlist still shows play.
	 */
	private void setPlayButtonVisible(boolean playing) {
		boolean buttonsChanged = false;

		if (playing && isPlayingPlaylist()) {
			buttonsChanged = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (buttonsChanged) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (buttonsChanged) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

  /**
   * Refreshes the whole controls bar from the service. The seek bar is looked up anew each call;
   * when the service is missing or holds another playlist everything resets to zero and no_track,
   * otherwise duration, position and title come from the service once it is prepared.
   */
  private void updateControls() {
  	seekBar = (SeekBar)findViewById(R.id.seekbar);
  	if (seekBar == null) {
			return;
  	}
		if (audioService == null || ! isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);
		// Before the service is prepared only the position is reset; max, times and title keep
		// their values.
		if (! audioService.isPrepared()) {
			seekBar.setProgress(0);
		}
		else{
			seekBar.setMax(audioService.getDuration());
			// The service's text replaces the title only when nothing real is shown, so an error
			// message set by the receiver survives while the title view is cached.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int ms = audioService.getCurrentPosition();
			// -1 means no position is available; both the bar and the label then show the start.
			if (ms != -1) {
				seekBar.setProgress(ms);
				setCurrentTime(TimeFormatter.format(ms));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			ms = audioService.getDuration();
			if (ms != -1) {
				setTotalTime(TimeFormatter.format(ms));
			}
			else {
				setTotalTime("0:00");
			}
			// The progress updater is started only while playing; it stops reposting by itself.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

		// Replaced on every call. User drags seek the service only when this playlist is playing,
		// but the time label follows the thumb whenever the service is bound.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBarParam, int progress, boolean fromUser) {
        if (fromUser) {
          if (audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
          }
        }
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBarParam) {}
      @Override
      public void onStopTrackingTouch(SeekBar seekBarParam) {}
    });

		// Last step, so the play and pause buttons match the service after the prepared checks
		// above.
		setPlayButtonVisible(audioService.isPlaying());
  }

	/**
	 * -1 for either argument means no color was supplied; the background is then left alone and
	 * the accent falls back to the theme.
	 */
	@Override
  protected final void applyColors(int contentBackgroundColor, int accentColor) {
		if (contentBackgroundColor != -1) {
			musicControlsColor = contentBackgroundColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(musicControlsColor);
			}
		}
		applyThemeColors(accentColor);
  }
  /**
   * activeColor comes from the accent or the toolbar theme's text color; inactiveColor starts
   * equal to it and becomes the theme's secondary color when the toolbar theme resolves. Shuffle
   * and repeat indicators get the inactive tint, all other controls the active one.
   */
  private void applyThemeColors(int accentColor) {
		if (accentColor != -1) {
			activeColor = accentColor;
		}
		else {
			// A result of 0 means the attribute did not resolve, and activeColor keeps its current
			// value.
			accentColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (accentColor != 0) {
  			activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentColor));
			}
		}
		inactiveColor = activeColor;
		accentColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (accentColor != 0) {
  		inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentColor), activeColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
  }

	/**
	 * Publishes a playlist built without tracks, carrying the current modes, as the manager's
	 * current playlist, then asks the manager to expand the resource arrays into it and save the
	 * result to the JSON file. The reply comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
			Intent intent = new Intent("com.solsarix.bible.luther.Audio193223.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193223_PlaylistManager.class);
			PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
			playlistBuilder.name = "Audio193223/playlist_21";
			playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
			playlistBuilder.shuffleMode = getShuffleMode();
			playlistBuilder.repeatMode = getRepeatMode();
			playlistBuilder.id = getClass().getName();
			Audio193223_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193223_track_files);
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193223_track_titles);
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193223_track_descriptions);
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193223_track_types);
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193223_playlist.json");
			intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// Shown after the request is sent; hideRefreshing ends it when PLAYLIST_EXPANDED or
			// ERROR_EXPANDING arrives, or in onStop.
			showRefreshing();
	}

	/**
	 * recency is sent as the MAX_AGE_MILLISECS extra; callers pass 0 or 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms, one day. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long recency) {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193223.PlaylistManager.action.LOAD", null, this, Audio193223_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193223_playlist.json");
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", recency);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193223.PlaylistManager.action.SAVE", null, this, Audio193223_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193223_playlist.json");
		// The playlist to save reaches the manager through its static holder, not through the
		// intent, so it is published before the request.
		Audio193223_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Carries the service's current track and player state over to newPlaylist, then hands
	 * newPlaylist to the service. With no service playlist the hand-over happens without any index
	 * work.
	 */
	private void mergePlaylistStates(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// When the service still holds the very playlist this activity had, only the
				// player state is copied. When it holds an unrelated playlist the method returns
				// before setPlaylist, leaving the service untouched.
				if (! svcPlaylist.isIdentical(playlist)) {
					if (! svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item; otherwise the item is searched in newPlaylist with indexOf,
					// then indexOfUri. Example: index 4 pointing at the playing item gives
					// newPlaylist index 4 if valid; -1 from both searches leaves newPlaylist's
					// index unchanged.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then restores the scroll
	 * position and, when a playlist and a service both exist, runs any pending auto-play request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio193223
			);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean mergedAndChanged = playlist.isSamePlaylist(audioService.getPlaylist());
				// mergedAndChanged is true when the service holds this playlist; a track plays
				// when the service is stopped, or paused on another playlist. autoPlayTrack is
				// cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && ! mergedAndChanged)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean mergedAndChanged = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! mergedAndChanged)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			// Reached only when a service and a playlist exist and an auto-play request was
			// handled.
			autoPlayFirst = false;
		}
	}

	// Button-related

	private ImageButton playButton;
	/**
	 * Cached control views, filled lazily by the setters; onStop drops trackTitleView and seekBar
	 * so they are looked up again.
	 */
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();

		// Play hands the playlist to the service and starts at the playlist's current index, or at
		// 0 without a playlist, on player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				startService(intent);
				String eventName = getEventName();
				String eventLabel = getString(R.string.Audio193223_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio193223");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go to the service only when it holds this playlist; otherwise they
			// just move this playlist's current index and redraw the rows.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			ShuffleMode shuffleMode = getShuffleMode();
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
			}
		}
	}

  private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Track index passed to TrackLabels when the share text would otherwise be empty.
	 */
	int currentTrackIndex = -1;
  /**
   * Set in onCreate and used without null checks by several methods, so those must run after
   * onCreate.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;

  /**
   * Reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
	/**
	 * True when the resource arrays describe an expandable playlist; enables saving in onStop and
	 * re-expanding or reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once ready; onCreate sets it false.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set while the activity hands over a non-configuration instance, reset on each pause.
	 */
	private boolean retainingInstance;
	/**
	 * Set when showRefreshing runs before the refresh menu item exists; onCreateOptionsMenu then
	 * expands the item.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; the options menu removes it otherwise.
	 */
	private boolean refreshPending;
	/**
	 * Ringtone type 1, 2 or 3 awaiting a permission, also used as the permission request code; -1
	 * means nothing pending. pendingPermissionIndex holds the playlist row.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	private PendingTask pendingTask;
	/**
	 * Timer whose runnable alternates the current-time label between visible and invisible;
	 * started on pause, stopped by stopBlink and onDestroy.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE
				);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager broadcastManager;

	private Toast toast = null;

	/**
	 * Reuses one Toast, so a new message replaces the previous text instead of queueing another
	 * toast; empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

  /**
   * getPreferences is private to this activity; listIndex defaults to 0, the top of the list.
   */
  private void restoreListScroll() {
  	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
  }

  /**
   * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
   * state and current index; commit writes synchronously. Nothing is stored before the layout
   * manager exists.
   */
  private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
  }

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved value wins. Because the saved lookup defaults to OFF when no value is stored, the
	 * playlist, service and OFF fallbacks apply only when no preferences object is returned.
	 * getShuffleMode works the same way with SEQUENTIAL.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// Modes are stored as enum names; valueOf throws if the stored text names no
			// RepeatMode.
			String repeatMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			return RepeatMode.valueOf(repeatMode);
		}
		return null;
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String shuffleMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			return ShuffleMode.valueOf(shuffleMode);
		}
		return null;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
	 * the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					iv.setImageDrawable(icon);
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					iv.setImageDrawable(icon);
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to this activity's playlist, the service's playlist and preferences,
	 * shuffling when SHUFFLE is chosen. SEQUENTIAL only changes the mode field; no reordering is
	 * done here.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		Playlist svcPlaylist = null;

		// Save the current shuffle mode to playlist, service, and shared preferences.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled only when there is no activity playlist or
			// hasSameOrder reports a different order, so a shared instance shuffled just above is
			// not shuffled again.
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? ! svcPlaylist.hasSameOrder(playlist) : true)) {
				svcPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and any unknown value use the plain repeat icon with the inactive tint; ONE_TRACK uses
	 * the repeat-one icon and ALL_TRACKS the plain one, both with the active tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				case OFF: {
					Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					iv.setImageDrawable(icon);
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					iv.setImageDrawable(icon);
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					iv.setImageDrawable(icon);
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					iv.setImageDrawable(icon);
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Unlike shuffle, repeat is set on the service itself rather than on its playlist, then on the
	 * activity's playlist and in preferences.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// Save the current repeat mode to service, playlist, and shared preferences.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
  
  /**
   * Without a refresh menu item yet, progressWhenReady remembers the request so
   * onCreateOptionsMenu can expand the item later.
   */
  private void showRefreshing() {
  	boolean progress = true;
		if (refreshMenuItem != null) {
			progress = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressWhenReady = progress;
  }

  private void hideRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
  }

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for TYPE_RINGTONE, that the device has telephony; any failure shows a
	 * toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void setRingtone(int index, int type) {
		if (! isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG
			).show();
			return;
		}
		if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
			).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
		// as none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getRingtoneTypeName(int type) {
		int stringResId;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			default:
				// Only the three RingtoneManager types are accepted; the callers in this class
				// pass one of them.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringResId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Records the pending type and row first, because the permission answer arrives later in
	 * onRequestPermissionsResult, keyed by the type used as request code. With the permission
	 * already granted it sets the sound at once and clears the pending state.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, the request waits for the alert: OK requests the
			// permission, Cancel or dismissing clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showAlert(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int btn) {
								switch (btn) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio193223.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType
										);
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingPermissionType
				);
			}
		}
		else {
			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) the check is skipped and true is returned.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Explains the need first; OK opens the system write-settings screen for this package with
	 * request code 50, and onActivityResult continues with the storage step.
	 */
	private void requestSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		showAlert(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int btn) {
						switch (btn) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				}
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes from requestSettingsPermission; if the grant was given and a request is
		// pending, the storage permission step follows, otherwise the pending state is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are ringtone, notification and alarm; a granted result sets
		// that sound for the pending row, and the pending state is cleared after any result.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	// Track Info

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Builds the row menu with the row position as item id and the group as action code: 6
		// track info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads
		// the same codes back.
		if (playlist == null || ! playlist.isValidIndex(position)) {
			// Don't create a context menu item for tracks that don't exist
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info );
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only on devices with telephony, matching the check in setRingtone.
		if (ringtoneEnabled && hasTelephony()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (contextShareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	  // Dialog 2 is the track info view and dialog 3 an indeterminate progress dialog; other ids
	  // go to the superclass. The inflated view is kept in trackInfoView for onPrepareDialog and
	  // onSaveInstanceState.
	  Dialog dialog = null;
	  AlertDialog.Builder builder;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog
				// so it is built afresh next time.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleTextView;
		TextView artistTextView;
		TextView albumTextView;
		TextView yearTextView;
		TextView shoutcastTextView;
		TextView descriptionTextView;
		View headingView;
		View itemView;

		switch (id) {
			case 2:
				// Each optional row (artist, album, year, stream status, description) is shown
				// only when its text is non-empty and hidden together with its heading and line
				// view otherwise; the title falls back to track_has_no_title.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
											? trackInfoTitle : getString(R.string.track_has_no_title)
							);
						}
						headingView = trackInfoView.findViewById(R.id.artist_heading);
						itemView = trackInfoView.findViewById(R.id.artist_line);
						artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (itemView != null) itemView.setVisibility(View.VISIBLE);
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (itemView != null) itemView.setVisibility(View.GONE);
							if (artistTextView != null) artistTextView.setVisibility(View.GONE);
						}
						headingView = trackInfoView.findViewById(R.id.album_heading);
						itemView = trackInfoView.findViewById(R.id.album_line);
						albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (itemView != null) itemView.setVisibility(View.VISIBLE);
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (itemView != null) itemView.setVisibility(View.GONE);
							if (albumTextView != null) albumTextView.setVisibility(View.GONE);
						}
						headingView = trackInfoView.findViewById(R.id.year_heading);
						itemView = trackInfoView.findViewById(R.id.year_line);
						yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (itemView != null) itemView.setVisibility(View.VISIBLE);
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (itemView != null) itemView.setVisibility(View.GONE);
							if (yearTextView != null) yearTextView.setVisibility(View.GONE);
						}
						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						itemView = trackInfoView.findViewById(R.id.shoutcast_line);
						shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (itemView != null) itemView.setVisibility(View.VISIBLE);
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (itemView != null) itemView.setVisibility(View.GONE);
							if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
						}
						headingView = trackInfoView.findViewById(R.id.description_heading);
						itemView = trackInfoView.findViewById(R.id.description_line);
						descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (headingView != null) headingView.setVisibility(View.VISIBLE);
							if (itemView != null) itemView.setVisibility(View.VISIBLE);
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								final ScrollView scrollview = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
								if (scrollview != null) {
									// Posted so the scroll runs after the dialog is laid out, once
									// the content height is known; the saved offset from
									// onSaveInstanceState is restored this way.
									scrollview.post(new Runnable() {
										public void run() {
											scrollview.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if (headingView != null) headingView.setVisibility(View.GONE);
							if (itemView != null) itemView.setVisibility(View.GONE);
							if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Starts fetching info for pendingTrackInfoItem. Live streams query their status
				// page unless it already failed for that uri; other items read tags from an asset
				// file descriptor or from the uri. Results reach dialog 2 through the callbacks.
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewTrackInfoHtml(audioItem.uri)) {
							pendingTrackInfoItem = audioItem;
							MediaCallbacks.Listener listener = new MediaCallbacks.Listener() {
								@Override
								public void onMetadata(TrackMetadata2 metadata) {
									showTrackInfo(audioItem, metadata);
								}

								@Override
								public void onError(String streamUrl, int code) {
									// A stream without a usable status page is not asked again.
									if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
										lastBadTrackInfoHtml = streamUrl;
									}
								}
							};
							trackInfoTask = new StreamInfoTask(listener);
							trackInfoTask.execute(audioItem.uri);
							break;
						}
						// A stream whose status page failed before is shown with the empty
						// metadata, which gives only the item's title and description.
						showTrackInfo(audioItem, TrackMetadata2.empty());
						break;
					}

					pendingTrackInfoItem = audioItem;
					MetadataCallback listener = new MetadataCallback() {
						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							// A non-empty metadata title wins, else the item title; missing
							// metadata leaves artist, album and year empty.
							trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0
									? metadata.title : audioItem.title;
							trackInfoArtist = metadata != null ? metadata.artist : "";
							trackInfoAlbum = metadata != null ? metadata.album : "";
							trackInfoYear = metadata != null ? metadata.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Asset paths are prefixed with the playlist folder when it is set: folder
					// "audio" and uri "a.mp3" give "audio/a.mp3".
					if (audioItem.isAsset()) {
						trackInfoTask = new AssetInfoTask(listener);
						try {
							String fileName = audioItem.uri;
							String folder = (playlist != null ? playlist.folder : null);
							if (folder != null && ! "".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							trackInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio193223.this, getString(R.string.getting_track_info_error, audioItem.title), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						trackInfoTask = new FileInfoTask(listener);
						trackInfoTask.execute(audioItem.uri);
					}
					break;
				}
				// Reached with no pending item: the progress dialog is removed and an error toast
				// shown, both posted through the handler.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio193223.this, R.string.getting_track_info_error_no_item, Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
			default:
		}
	}

	private boolean isNewTrackInfoHtml(String trackId) {
		// A null id counts as not new, so no fetch happens for it.
		return trackId != null && ! trackId.equals(lastBadTrackInfoHtml);
	}

	/**
	 * Clears the fetch state at once, then on the handler fills the dialog fields and shows dialog
	 * 2. The empty-metadata instance, compared by reference, yields only the item title and no
	 * stream status.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		// Set the AudioItem and data to show about this item, then show the dialog
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				if (metadata == null || metadata == TrackMetadata2.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else {
					// With metadata the title becomes the item title, a blank line, then the song
					// title; the stream status text joins five lines: online status, current and
					// unique listeners, peak, maximum and bitrate.
					String br = System.getProperty("line.separator");
					trackInfoTitle =
							metadata.getSongTitle().length() > 0 ?
									item.title + br + br + metadata.getSongTitle() :
									item.title;
					// A nonzero status is shown as online.
					String status = getString(
							metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
					);
					String current = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
					String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
					String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
					String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

					trackInfoShoutcast = status + br +
							current + br +
							peak + br +
							max + br +
							bitrate;
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				Analytics.logDetail("Audio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    // Item ids are playlist positions and groups are action codes; an id of -1 goes to the
    // superclass, as do unknown groups.
    final int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    int group = item.getGroupId();
    switch (group) {
      case 6: {
        if (playlist == null) {
	        break;
        }
        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
        	// The pending item is read by onPrepareDialog(3), which starts the fetch when dialog 3
        	// is shown.
        	pendingTrackInfoItem = audioItem;
        	showDialog(3);
        }
	      break;
      }
      case 1: {
        if (ringtoneEnabled) {
          // The write-settings permission comes first when missing; once granted, onActivityResult
          // moves on to the storage permission and then setRingtone. Notification and alarm follow
          // the same chain.
          if (canWriteSettings()) {
	          requestStoragePermission(1, index);
          }
	        else {
		        requestSettingsPermission(1, index);
          }
        }
	      break;
      }
      case 2: {
        if (notificationEnabled) {
	        if (canWriteSettings()) {
		        requestStoragePermission(2, index);
	        }
	        else {
	        	requestSettingsPermission(2, index);
	        }
        }
	      break;
      }
      case 3: {
        if (alarmEnabled) {
	        if (canWriteSettings()) {
		        requestStoragePermission(3, index);
	        }
	        else {
		        requestSettingsPermission(3, index);
	        }
        }
	      break;
      }
      case 4: {
      	if (contextShareEnabled) {
          Intent intent = null;
		      if (playlist != null) {
			      AudioItem audioItem = playlist.getItem(index);
			      if (audioItem != null) {
					    String shareText = describeItem(audioItem);
					    // describeItem returns an empty string when the item has neither title nor
					    // uri; the share text then falls back to a track label.
					    if (shareText.length() == 0) {
						    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
					    }
					    intent = new Intent(Intent.ACTION_SEND);
					    intent.setType("text/plain");
					    intent.putExtra(Intent.EXTRA_TEXT, shareText);
			      }
			      else {
		        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			      }
		      }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
			  break;
      }
	    case 13: {
		    if (playlist != null && cacheService != null) {
		    	AudioItem audioItem = playlist.getItem(index);
			    if (audioItem != null) {
				    // Group 13 cancels the row's download through the bound cache service; nothing
				    // happens without it.
				    cacheService.cancelDownload(audioItem.uri);
			    }
		    }
		    break;
	    }
	    case 12: {
		    if (playlist != null) {
		    	AudioItem audioItem = playlist.getItem(index);
			    // Group 12 downloads the row unless it is not downloadable or is a live stream;
			    // without a bound cache service the request goes to the service as a DOWNLOAD
			    // intent with autoplay off.
			    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
				    if (cacheService != null) {
					    cacheService.startDownload(audioItem.uri);
				    }
				    else {
					    Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
					    intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
					    startService(intent);
				    }
			    }
		    }
		    break;
	    }
	    case 11: {
		    if (playlist != null) {
		    	AudioItem audioItem = playlist.getItem(index);
			    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
				    // Group 11 downloads and then plays. Each PendingIntent gets its own request
				    // code from RequestCodes.next: one starts AudioService playing this row of
				    // this playlist, and the nested one reloads the playlist file through the
				    // manager.
				    int requestCode = RequestCodes.next();
				    Playlist playlistToPlay = playlist;
				    String itemTitle = audioItem.title;
				    final Intent serviceIntent = new Intent(
						    "com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class
				    );
				    serviceIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
				    serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				    if (playlistToPlay != null) {
					    serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", playlistToPlay.id);
				    }
				    serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193223_PlaylistManager.getNamePrefix());
				    if (itemTitle != null && ! itemTitle.isEmpty()) {
					    serviceIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", itemTitle);
				    }
				    final Intent loadIntent = Audio193223_PlaylistManager.createLoadIntent(this, "Audio193223_playlist.json");
				    serviceIntent.putExtra(
						    "com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
								    this, RequestCodes.next(), loadIntent, 0
            )
				    );

				    PendingIntent pendingIntent = PendingIntent.getService(
						    this, requestCode, serviceIntent, 0
				    );
				    if (pendingIntent != null) {
					    if (cacheService != null) {
						    cacheService.download(audioItem.uri, false, true, pendingIntent);
					    }
					    else {
								Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						    intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
						    intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
						    intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
					    String eventName = getEventName();
					    String eventLabel = getString(R.string.Audio193223_activity_title);
					    Analytics.trackEvent("Audio", "Play", "Audio193223");
				    }
				    else {
					    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				    }
			    }
		    }
		    break;
	    }
	    case 19: {
		    if (playlist != null) {
		    	AudioItem audioItem = playlist.getItem(index);
			    if (audioItem != null) {
				    if (cacheService != null) {
				    	cacheService.deleteItem(audioItem.uri);
				    }
				    else {
					    Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					    intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
					    startService(intent);
				    }
			    }
		    }
			  break;
	    }
	    case 14: {
		    // Groups 14 and 15 both play the row and record a play event.
		    playTrack(index);
		    String eventName = getEventName();
		    String eventLabel = getString(R.string.Audio193223_activity_title);
		    Analytics.trackEvent("Audio", "Play", "Audio193223");
			  break;
	    }
	    case 15: {
		    playTrack(index);
		    String eventName = getEventName();
		    String eventLabel = getString(R.string.Audio193223_activity_title);
		    Analytics.trackEvent("Audio", "Play", "Audio193223");
			  break;
	    }
	    case 16: {
	    	if (audioService != null && playlist != null && isPlayingPlaylist() &&
							playlist.isCurrentIndex(index)) {
		    	audioService.startPosition = 0;
		    	audioService.setAutoResume(false);
			    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    startService(intent);
		    }
			  break;
	    }
	    case 17: {
	    	if (audioService != null && playlist != null && isPlayingPlaylist() &&
				    playlist.isCurrentIndex(index)) {
	    		audioService.startPosition = 0;
	    		audioService.setAutoResume(false);
	    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    startService(intent);
		    }
			  break;
	    }
	    case 18: {
	    	if (audioService != null && playlist != null) {
		    	// Restarting the current row seeks to 0 and clears its stored progress; other rows
		    	// only get their stored progress cleared, which needs the cache service.
		    	if (isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
		    		audioService.startPosition = 0;
		    		audioService.setAutoResume(false);
				    audioService.seekTo(0);
				    if (cacheService != null) {
					    cacheService.setItemProgress(playlist.getItemUri(index), 0);
				    }
				    {
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			          adapter.notifyDataSetChanged();
			        }
				    }
			    }
		    	else if (cacheService != null) {
				    cacheService.setItemProgress(playlist.getItemUri(index), 0);
				    {
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			          adapter.notifyDataSetChanged();
			        }
				    }
		    	}
	    	}
			  break;
	    }
      default: {
        handled = super.onContextItemSelected(item);
      }
    }
    return handled;
  }

	private void showAlert(String message, DialogInterface.OnClickListener clickListener,
	                       DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons, so it has to switch on BUTTON_POSITIVE and
		// BUTTON_NEGATIVE.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
  public boolean onCreateOptionsMenu(Menu menu) {
   MenuInflater inflater = getMenuInflater();
   inflater.inflate(R.menu.audio_list_options_menu, menu);
   // With sharing on, the share item is shown as an always-visible action with the share icon;
   // otherwise it is removed.
   if (shareMenuEnabled) {
     MenuItem share = menu.findItem(R.id.share);
     if (share != null) {
       share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
       if (share != null) {
         share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         share.setIcon(R.drawable.ic_share_black_24dp);
       }
     }
   }
   else {
     menu.removeItem(R.id.share);
   }
		// The refresh item stays only while refreshPending; a request to show progress made before
		// the menu existed is replayed now that the item is found.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshing();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

   return super.createOptionsMenu(inflater, menu);
  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle entries report unhandled so the superclass also sees them; repeat entries need a
		// playlist and otherwise go to the superclass.
		boolean handled = true;
		RepeatMode repeatMode;
		ShuffleMode shuffleMode;

		switch (item.getItemId()) {
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				String eventName = getEventName();
				String eventLabel = getString(R.string.Audio193223_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio193223");
				Analytics.logDetail("Audio", "Refresh", null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.share: {
				// While the service is prepared the text is listening_to for the now-playing text,
				// then the item's uri if shareable; for example text T and uri U give
				// listening_to(T) + " " + U. Otherwise the playlist's current item is described,
				// and an empty result falls back to a track label.
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			default: {
				handled = false;
			}
		}
		if (! handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the current shuffle and repeat modes, read from
		// preferences first.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
				}
				MenuItem mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private static String getEventName() {
		// Returns "audio_event": "Audio" lowercased, then "_" and "event".
		return ("Audio").toLowerCase() + "_" + "event";
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio193223_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Activity lifecycle methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, wires the buttons, sets up the list and restores dialog and
		// refresh state, then builds the playlist: directly from resource arrays when they are not
		// expandable, by asking the manager to load the saved file when they are, or by waiting
		// when the manager is already loading.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

	  setActivityTitle(R.string.Audio193223_activity_title);

		// setInflatedId(View.NO_ID) lets the inflated controls keep the id from
		// their own layout.
		ViewStub music = (ViewStub)findViewById(R.id.music_controls);
		if (music != null) {
			music.setLayoutResource(R.layout.music_controls);
			music.setInflatedId(View.NO_ID);
			View v = music.inflate();
			if (v == null) {
				music.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

    // No null check here: the layout must contain the recycler view.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;

		if (savedInstanceState != null) {
			// Restored dialog state decides below how fresh the loaded playlist must be.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}

		// Check whether extras were passed to this activity: AutoPlayTrack and fromNotification
		Intent intent = getIntent();
		if (intent != null) {
			// After recreation the saved AutoPlayTrack wins over the launch intent, so a request
			// already consumed stays -1 and is not replayed.
			autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1));
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (! Audio193223_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio193223_track_types, R.array.Audio193223_track_files
			);
			if (playlistExpandable) {
				refreshPending = true;
				// 0 is passed while the track info dialog is showing or being restored, otherwise
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long recency = showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(recency);
			}
			else {
				// Build the playlist from the resources
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
				playlistBuilder.name = "Audio193223/playlist_21";
				PlaylistBuilder trackBuilder = playlistBuilder.addTracks(
						this,
						R.array.Audio193223_track_files,
						R.array.Audio193223_track_titles,
						R.array.Audio193223_track_descriptions,
						R.array.Audio193223_track_types
				);
				// Unlike expandPlaylist, this builder gets its tracks from the resource arrays
				// directly, and the playlist is shown right away.
				trackBuilder.expandMode = ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				Playlist newPlaylist = trackBuilder.build();
				{
					playlist = newPlaylist;
				}
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is already loading, only the expandable flag is recomputed on a
			// fresh start, and the refresh indicator is shown if an expansion is running; the
			// result arrives through the receiver registered in onStart.
			if (savedInstanceState == null) {
				// If there are files, then the playlist is expandable (refreshable)
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio193223_track_types, R.array.Audio193223_track_files
				);
				refreshPending = playlistExpandable;
			}
			if (Audio193223_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		// Hardware volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up content ad display
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Determine display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no accent color, so theme-derived colors are used.
		applyThemeColors(-1);
	}

	@Override
	public void onPause() {
		super.onPause();
		// List position and player state are saved on each pause.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		// Binds both services once, registers each of the three receivers only if it is not
		// registered yet, and refreshes the controls; onStop reverses each step.
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind audio service, if not already bound
		if (! serviceBound && ! bindRequested) {
			{
				bindRequested = true;
				Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				// The cache service is bound beside it, so downloads and deletions go to it directly.
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Register audio service broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register playlist manager broadcast receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solsarix.bible.luther.Audio193223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solsarix.bible.luther.Audio193223.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: a saved status of EXPANDED triggers
		// a new expansion, SAVED a load of a file up to one day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio193223_PlaylistManager.getSavedStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read in onCreate; the track info scroll offset is read from the live
		// view only while the dialog is shown.
		outState.putInt("AutoPlayTrack", autoPlayTrack);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager reports it is already saving.
		if (playlistExpandable && ! Audio193223_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Captured before bindRequested is reset, so the cache connection is also unbound when
		// both binds were started but neither has connected yet.
		boolean bindsMade = bindRequested;
		if (serviceBound || bindsMade) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || bindsMade) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
	}

	@Override
	public void onDestroy() {
		// Cancels any track info fetch and drops the service reference before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		if (blinkController != null)
			blinkController.stop();

		super.onDestroy();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other row plays and records a play event.
		if (position < 0) return;
		playTrack(position);
		String eventName = getEventName();
		String eventLabel = getString(R.string.Audio193223_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio193223");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void stopBlink() {
		// Needs a looked-up time label; afterwards the label is visible no matter where the
		// blinking left it.
		if (blinkController == null || currentTimeView == null) return;
		blinkController.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

  /**
   * Builds "title (artist, album, year)" from the parts present, for instance "A (B, 1999)" when
   * only artist B and year 1999 are set. URL items get their uri appended. Without a title the uri
   * alone is used. A non-empty result is wrapped in the listening_to text.
   */
  private String describeItem(AudioItem item) {

	  String trackTitle = "";

	  if (item != null) {
		  String title = item.title;
		  if (title != null && title.length() > 0) {
			  String artist = item.artist;
			  String album = item.album;
			  String year = item.year;
			  boolean hasArtist = (artist != null && artist.length() > 0);
			  boolean hasAlbum = (album != null && album.length() > 0);
			  boolean hasYear = (year != null && year.length() > 0);

			  trackTitle = title;

			  if (hasArtist || hasAlbum || hasYear) {
				  trackTitle += " (";
				  if (hasArtist) {
					  trackTitle += artist;
					  if (hasAlbum) {
						  trackTitle += ", " + album;
					  }
					  if (hasYear) {
						  trackTitle += ", " + year;
					  }
				  } else {
					  if (hasAlbum) {
						  trackTitle += album;
						  if (hasYear) {
							  trackTitle += ", " + year;
						  }
					  } else if (hasYear) {
						  trackTitle += year;
					  }
				  }
				  trackTitle += ")";
			  }
			  if (item.hasShareableUrl()) {
				  trackTitle += (trackTitle.length() > 0 ? " " : "")	+ item.uri;
			  }
		  } else {
			  String fileName = item.uri;
			  if (fileName != null && fileName.length() > 0) {
				  trackTitle = item.uri;
			  }
		  }
	  }
	  // An empty result is returned unwrapped, so callers test for length 0 to pick a fallback.
	  return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
  }
}
