/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView, drives playback through a
 * bound AudioService and drives downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by
 * Audio193324_PlaylistManager. That manager takes and returns playlists through its static
 * current-playlist slot and reports by local broadcast to PlaylistManagerReceiver. Playback
 * changes arrive through the service connection and AudioServiceReceiver, and they update the seek
 * bar, time labels, title and play/pause buttons. onStart binds both services and registers the
 * receivers; onStop saves an expandable playlist and undoes both steps.
 */
package com.solsarix.bible.luther;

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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

public class Audio193324 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	private static boolean defaultFlag;
	/**
	 * Static, so every instance of this screen shares it; shouldShowAds asks it, with the "none"
	 * key, whether ads are enabled.
	 */
	private static AndromoActivity.AdGate adsHelper;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Many methods check it
	 * for null because the screen can be drawn and clicked before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * Inflated by onCreateDialog for dialog 2 and kept so that onPrepareDialog and
	 * onSaveInstanceState can reach its rows and its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
	 * scroll view, onCreate restores it, and onPrepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for dialog 2, filled by showTrackInfo or by the metadata callbacks. onPrepareDialog
	 * hides the heading, rule and text of any row whose value is null or empty, and it uses
	 * track_has_no_title in place of an empty title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is still fetching. It is saved as "GettingTrackInfo" so a recreated
	 * activity knows a fetch was under way, and it is cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch behind dialog 3; cancelling the progress dialog or destroying the activity
	 * cancels it with interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose stream info page last failed with a missing or bad page. isNewTrackInfoHtml
	 * compares against it, so a repeat request for that URL skips the fetch and shows empty
	 * metadata. Volatile makes a write from whichever thread runs the listener visible to reads on
	 * the UI thread.
	 */
	volatile String lastBad7Html;
	private AudioCacheService cacheService;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, then
	 * unregistered and nulled in onStop, so a second onStart does not register twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop; the task's loop checks isCancelled, so cancelling stops the
	 * scan between items.
	 */
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	boolean showingTrackInfo;
	/**
	 * Starts at -1 and is passed to TrackLabels.getLabel to build fallback share text when no
	 * title can be built.
	 */
	int currentTrackIndex;
	/**
	 * A ringtone request kept across permission dialogs and results. The type is the menu group (1
	 * ringtone, 2 notification, 3 alarm) and the index is the playlist position; -1 in either
	 * means nothing is pending.
	 */
	private int pendingRingtoneType;
	private int pendingRingtoneIndex;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Comparing it
	 * with the no_track string tells whether a real title is on screen, and it survives recreation
	 * as "StatusText".
	 */
	private String statusText;
	/**
	 * The screen's own playlist. It may be the same object the service plays, because
	 * onServiceConnected adopts the service copy when isSamePlaylist matches, or it may be a
	 * separate object describing the same tracks.
	 */
	private Playlist playlist;
	/**
	 * Color for active controls and for the on state of shuffle and repeat; applyControlColors
	 * derives it from the toolbar theme.
	 */
	private int accentColorValue;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Background of the music_controls strip, set by applyColors.
	 */
	private int accentColor;
	/**
	 * Color for the off state of shuffle and repeat. applyControlColors sets it to the theme's
	 * secondary shade of the accent, or to the accent itself when no toolbar theme resolves.
	 */
	private int inactiveColor;
	/**
	 * True between a connection callback and its disconnect or onStop; serviceBound plays the same
	 * role for the audio service.
	 */
	private boolean cacheBound;
	private boolean serviceBound;
	/**
	 * True from a bindService call until onStop unbinds, so onStart and playTrackAt do not bind
	 * again while the first connection is still pending.
	 */
	private boolean bindRequested;
	private PlayerType playerType;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareInContextMenu;
	private boolean shareInMenu;
	/**
	 * Whether the track arrays describe a playlist that the manager must expand. It decides
	 * between loading and direct building in onCreate, reloading in onRestart and saving in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate. Once a playlist and a service are both present, onServiceConnected or
	 * refreshPlaylistView plays track 0 when it is true, then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Track to start once the playlist and the service are both ready, or -1 for none. It comes
	 * from saved state after recreation or else from the starting intent's "AutoPlayTrack" extra,
	 * and it is reset to -1 after the first attempt.
	 */
	private int autoPlayTrack;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Refresh action item; it is non-null only when the menu was built with
	 * refreshActionNeedsUpdate true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Asks onCreateOptionsMenu to expand the refresh action when a refresh started before the menu
	 * existed; it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
	 */
	private boolean refreshActionNeedsUpdate;
	/**
	 * Phase of the paused-time blink; the blink runnable shows or hides the current time view by
	 * this flag, then flips it.
	 */
	private boolean timeBlinkVisible;
	private BlinkTimer blinkTask;
	private PendingTask pendingMetadataTask;
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the last one instead of
	 * queueing another toast.
	 */
	private Toast toast;
	/**
	 * Created in the constructor, so its posts run on the thread that built the activity, which
	 * Android does on the main thread.
	 */
	private final Handler handler;
	/**
	 * Self-rescheduling one-second tick that moves the seek bar and the current time label.
	 */
	private Runnable progressUpdater;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;

	/**
	 * Starts all indexes at -1 for "none" and creates the two service connections, the blink timer
	 * and the progress tick, so they exist before onCreate and before any callback can use them.
	 */
	public Audio193324() {
		super();
		this.currentTrackIndex = -1;
		this.pendingRingtoneType = -1;
		this.pendingRingtoneIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.accentColorValue = -536870913;
		this.inactiveColor = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.ringtoneEnabled = false;
		this.notificationEnabled = false;
		this.alarmEnabled = false;
		this.shareInContextMenu = true;
		this.shareInMenu = true;
		this.timeBlinkVisible = false;
		this.handler = new Handler();
		this.lastRotation = -1;
		this.autoPlayTrack = -1;
		this.audioConnection = new ServiceConnection() {
			// On connect, takes the service from the binder's reference, redraws the controls,
			// restarts the blink when our playlist is paused, reconciles the playlists, runs a
			// pending auto play and repaints the shuffle and repeat icons. audioService is checked
			// for null after being read from the reference.
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				Audio193324.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				Audio193324.this.serviceBound = true;
				Audio193324.this.refreshPlaybackState();
				if(Audio193324.this.audioService != null && Audio193324.this.isPlayingCurrentPlaylist()
					&& Audio193324.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					if(Audio193324.this.blinkTask != null) {
						Audio193324.this.blinkTask.start();
					}
				}

				// If the service already holds a non-empty playlist that isSamePlaylist with ours,
				// the screen adopts the service's object, so list rows and playback share one
				// current index. If the service holds no playlist or an empty one, it takes ours.
				// A different non-empty playlist in the service is left alone.
				if(Audio193324.this.playlist != null && Audio193324.this.audioService != null) {
					Playlist p = Audio193324.this.audioService.getPlaylist();
					if(p != null && p.size() != 0) {
						if(Audio193324.this.playlist.isSamePlaylist(p)) {
							Audio193324.this.playlist = p;
							Audio193324.this.audioService.startPosition = 0;
							Audio193324.this.audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter)Audio193324.this.recyclerView.getAdapter();
							if(adapter != null) {
								adapter.setPlaylist(p);
							}
						}
					} else {
						Audio193324.this.audioService.setPlaylist(Audio193324.this.playlist);
						Audio193324.this.audioService.startPosition = 0;
						Audio193324.this.audioService.setAutoResume(false);
					}

					if(Audio193324.this.autoPlayTrack >= 0) {
						// && binds tighter than ||, so the track plays when the service is
						// stopped, or when it is paused on another playlist. A playing service, or
						// one paused on this playlist, keeps its playback. Example: autoPlayTrack
						// 4 while paused on this playlist only clears the request.
						if(Audio193324.this.audioService.isStopped() || Audio193324.this.audioService.isPaused() && !Audio193324.this.playlist.isSamePlaylist(Audio193324.this.audioService.getPlaylist())) {
							Audio193324.this.playTrackAt(Audio193324.this.autoPlayTrack);
						}
						Audio193324.this.autoPlayTrack = -1;
						Audio193324.this.autoPlayPending = false;
					} else if(Audio193324.this.autoPlayPending) {
						Audio193324.this.playTrackAt(0);
						Audio193324.this.autoPlayPending = false;
					}
				}

				Audio193324.this.updateShuffleIcon(Audio193324.this.getShuffleMode());
				Audio193324.this.updateRepeatIcon(Audio193324.this.getRepeatMode());
			}

			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy or the next connect.
			@Override
			public final void onServiceDisconnected(ComponentName className) {
				Audio193324.this.serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			// Selects the "audio_cache.dat" store before calling mergeAndDelete with this screen's
			// "Audio193324_cache.dat" name; the selection comes first.
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				Audio193324.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				Audio193324.this.cacheBound = true;
				Audio193324.this.cacheService.selectCacheFile("audio_cache.dat");
				Audio193324.this.cacheService.mergeAndDelete("Audio193324_cache.dat");
			}

			// Clearing pendingMetadataTask drops work that was tied to the lost cache connection.
			@Override
			public final void onServiceDisconnected(ComponentName className) {
				Audio193324.this.cacheBound = false;
				Audio193324.this.pendingMetadataTask = null;
			}
		};
		// Blinks the elapsed time while playback is paused.
		this.blinkTask = new BlinkTimer((new Runnable() {
			// Each tick shows the current time view if the phase flag says so and hides it
			// otherwise, then flips the flag; with no view, the flag stays as it is.
			@Override
			public final void run() {
				if(Audio193324.this.currentTimeView != null) {
					if(Audio193324.this.timeBlinkVisible) {
						Audio193324.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio193324.this.currentTimeView.setVisibility(View.INVISIBLE);
					}

					Audio193324.this.timeBlinkVisible = !Audio193324.this.timeBlinkVisible;
				}

			}
		}));
		this.progressUpdater = new Runnable() {
			// Shows the service position on the bar and label, with -1 shown as "0:00". It posts
			// itself again after 1000 ms only while the service is playing, so a pause or stop
			// ends the loop until refreshPlaybackState starts it again. With no service or no seek
			// bar, it stops without rescheduling.
			@Override
			public final void run() {
				if(Audio193324.this.audioService != null) {
					if(Audio193324.this.seekBar == null) {
						return;
					}

					int position = Audio193324.this.audioService.getCurrentPosition();
					if(position != -1) {
						Audio193324.this.seekBar.setProgress(position);
						Audio193324.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio193324.this.seekBar.setProgress(position);
						Audio193324.this.setCurrentTime("0:00");
					}

					if(Audio193324.this.audioService.isPlaying()) {
						Audio193324.this.seekBar.postDelayed(Audio193324.this.progressUpdater, 1000L);
					}

					return;
				}

			}
		};
	}

	static {
		// Runs once when the class loads and creates the ad gate shared by all instances.
		Audio193324.defaultFlag = true;
		Audio193324.adsHelper = new AndromoActivity.AdGate();
	}

	/**
	 * The menu may not exist yet when a refresh starts. In that case refreshSpinning is set and
	 * onCreateOptionsMenu expands the action later; with the item present, it expands now and
	 * clears the flag.
	 */
	private void startRefreshProgress() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshSpinning = false;
		} else {
			this.refreshSpinning = true;
		}
	}

	/**
	 * Collapses the refresh action if it exists and clears the deferred request, so a menu built
	 * later does not start spinning.
	 */
	private void stopRefreshProgress() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshSpinning = false;
	}

	/**
	 * Rebuilds the control strip from the service and looks the seek bar up each time, because
	 * onStop drops the reference. When the service plays our playlist and is prepared, it sets the
	 * bar's maximum, position, both time labels and the title, and starts the tick while playing.
	 * Otherwise it disables the bar, resets the labels to "0:00", shows no_track, stops the blink
	 * and redraws the list.
	 */
	private void refreshPlaybackState() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			boolean isPlayingCurrentPlaylist = this.isPlayingCurrentPlaylist();
			if(this.audioService != null && isPlayingCurrentPlaylist) {
				this.seekBar.setEnabled(true);
				boolean player_ready = this.audioService.isPrepared();
				if(player_ready) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service text replaces the title only when there is no title view yet, no
					// status, or the status is the no_track placeholder, so a title or error text
					// already on screen is kept.
					if(this.trackTitleView == null || this.statusText == null ||
						this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int current = this.audioService.getCurrentPosition();
					if(current != -1) {
						this.seekBar.setProgress(current);
						this.setCurrentTime(TimeFormatter.format(current));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					// The variable now holds the duration, and -1 is shown as "0:00".
					current = this.audioService.getDuration();
					String info;
					if(current != -1) {
						info = TimeFormatter.format(current);
					} else {
						info = "0:00";
					}

					this.setTotalTime(info);
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is replaced on every refresh. Only user drags seek, and only while
				// the service still plays this playlist; the time label follows the drag either
				// way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && Audio193324.this.audioService != null) {
							if(Audio193324.this.isPlayingCurrentPlaylist()) {
								Audio193324.this.audioService.seekTo(progress);
							}

							Audio193324.this.setCurrentTime(TimeFormatter.format(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTimeBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * The playlist goes through the manager's static setCurrentPlaylist slot, set before the SAVE
	 * intent starts, while the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.solsarix.bible.luther.Audio193324.PlaylistManager.action.SAVE", null,
			this, Audio193324_PlaylistManager.class);
		saveIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193324_playlist.json");
		Audio193324_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	/**
	 * The blink may have left the time view hidden, so stopping also forces it visible; with no
	 * view or no timer, nothing happens.
	 */
	private void stopTimeBlink() {
		if(this.blinkTask != null && this.currentTimeView != null) {
			this.blinkTask.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Builds "title (artist, album, year)" and leaves out empty parts. For example, title "T",
	 * artist "A", no album and year "1999" give "T (A, 1999)", while album "Al" alone gives "T
	 * (Al)". Shareable links get a space and the uri appended. With no title the uri alone is
	 * used, or "" when the uri is null or empty. A non-empty result is wrapped in
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String track_title_text = "";
		String titleText = "";
		if(currentItem != null) {
			String title = currentItem.title;
			if(title != null && title.length() > 0) {
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String titleWithExtra = title;
				if(hasArtist || hasAlbum || hasYear) {
					titleWithExtra = title + " (";
					if(hasArtist) {
						titleWithExtra = titleWithExtra + artist;
						if(hasAlbum) {
							titleWithExtra = titleWithExtra + ", " + album;
						}

						if(hasYear) {
							titleWithExtra = titleWithExtra + ", " + year;
						}
					} else if(hasAlbum) {
						titleWithExtra = titleWithExtra + album;
						if(hasYear) {
							titleWithExtra = titleWithExtra + ", " + year;
						}
					} else if(hasYear) {
						titleWithExtra = titleWithExtra + year;
					}

					titleWithExtra = titleWithExtra + ")";
				}

				track_title_text = titleWithExtra;
				// Example: title "T" with only year "1999" and a shareable uri u becomes "T (1999)
				// u" before the listening_to wrapper is applied.
				if(currentItem.hasShareableUrl()) {
					if(titleWithExtra.length() > 0) {
						track_title_text = titleWithExtra + " ";
					}

					track_title_text = track_title_text + currentItem.uri;
				}

				titleText = track_title_text;
			} else {
				titleText = track_title_text;
				title = currentItem.uri;
				if(title != null) {
					titleText = track_title_text;
					if(title.length() > 0) {
						titleText = currentItem.uri;
					}
				}
			}
		}

		String nowPlayingText = titleText.length() > 0 ? this.getString(R.string.listening_to, titleText) : titleText;
		return nowPlayingText;
	}

	/**
	 * Asks the manager to load the saved JSON playlist and passes maxAgeMillis through unchanged.
	 * onRestart passes a day; onCreate passes a day, or 0 while track info is showing. The result
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.solsarix.bible.luther.Audio193324.PlaylistManager.action.LOAD", null,
			this, Audio193324_PlaylistManager.class);
		loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193324_playlist.json");
		loadIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(loadIntent);
	}

	/**
	 * Ends the fetch state at once, then posts the dialog work to the handler so the dialog calls
	 * run on the activity's main thread, whatever thread delivered the metadata. Null metadata, or
	 * the object empty() returns (compared by reference), shows just the item title. Otherwise the
	 * song title is added two line breaks below the item title, and a block with status, listener
	 * counts and bitrate is built.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio193324.this.removeDialog(3);
					String track_info_text = "";
					if(metadata == null || metadata == TrackMetadata2.empty()) {
						Audio193324.this.trackInfoTitle = item.title;
					} else {
						String lineSep = System.getProperty("line.separator");
						if(metadata.getSongTitle().length() > 0) {
							Audio193324.this.trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							Audio193324.this.trackInfoTitle = item.title;
						}

						int stringId;
						// A nonzero status picks the online string; zero picks the offline one.
						if(metadata.status != 0) {
							stringId = R.string.metadata_status_online;
						} else {
							stringId = R.string.metadata_status_offline;
						}

						String waitingToConnect_text = Audio193324.this.getString(stringId);
						// Five lines joined by the platform line separator: status, current and
						// unique listeners, peak, maximum and bitrate, each formatted through its
						// own string resource.
						track_info_text = waitingToConnect_text + lineSep +
							Audio193324.this.getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) + lineSep +
							Audio193324.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
							Audio193324.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
							Audio193324.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// Artist, album and year are blanked so onPrepareDialog hides those rows for
					// streams. The listener block becomes the stream-info text, and scrolling
					// starts at the top.
					Audio193324.this.trackInfoArtist = "";
					Audio193324.this.trackInfoAlbum = "";
					Audio193324.this.trackInfoYear = "";
					Audio193324.this.trackInfoShoutcast = track_info_text;
					Audio193324.this.trackInfoDescription = item.description;
					Audio193324.this.trackInfoScrollY = 0;
					Audio193324.this.showingTrackInfo = true;
					Audio193324.this.showDialog(2);
					// The analytics label records whether this URL still differs from the last
					// failed page URL.
					boolean validHtml = Audio193324.this.isNewTrackInfoHtml(item.uri);
					String label = "Invalid 7.html";
					if(validHtml) {
						label = "Valid 7.html";
					}

					Analytics.logDetail("Audio", "Show Track Info", label);
				}
			});
		}

	}

	/**
	 * Ends a track info request: the fetch is finished, so there is nothing left to cancel or
	 * restore.
	 */
	void resetTrackInfo() {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	/**
	 * The info dialog opens at its top.
	 */
	void updateTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL resets the icon and uses the off color. SHUFFLE keeps the current drawable and
	 * uses the accent. Any other value resets the icon, applies the off color and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			int color;
			switch(mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				case SHUFFLE:
					color = this.accentColorValue;
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Applies the mode both to the screen's playlist and to the service's playlist, which may be
	 * separate objects. The service copy is shuffled only when our playlist is null or
	 * hasSameOrder reports a different order. The mode is stored as "PLAYLIST_MODE" with a
	 * synchronous commit, and a non-empty message is shown as a toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist p = null;
		if(this.audioService != null) {
			p = this.audioService.getPlaylist();
		}

		if(p != null) {
			p.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !p.hasSameOrder(this.playlist))) {
				p.shuffle();
			}
		}

		this.updateShuffleIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			android.content.SharedPreferences.Editor prefsEdit = prefs.edit();
			if(prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", mode.name());
				prefsEdit.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * OFF shows the plain repeat icon in the off color, ONE_TRACK shows the repeat-one icon in the
	 * accent, and ALL_TRACKS shows the plain icon in the accent. Any other value falls back to the
	 * plain icon in the off color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			int color;
			switch(mode) {
				case OFF:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.accentColorValue;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.accentColorValue;
					break;
				default:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * The service gets the mode first, then the screen's playlist, the icon and the "REPEAT_MODE"
	 * preference, so getRepeatMode later reads the new value. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			android.content.SharedPreferences.Editor prefsEdit = prefs.edit();
			if(prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", mode.name());
				prefsEdit.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * One listener serves both buttons, and handlers tell them apart by whichButton: -1 for
	 * positive and -2 for negative, as DialogInterface defines. The cancel listener covers back
	 * presses and outside taps, which send no button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause and hides play only when the service reports playing and plays this screen's
	 * playlist; otherwise play shows. Buttons are looked up on first use, and a missing button is
	 * skipped.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean currentTrackPlaying = false;
		if(playing && this.isPlayingCurrentPlaylist()) {
			currentTrackPlaying = true;
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(currentTrackPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(currentTrackPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it checks
	 * the resolved path on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
			&& new File(this.cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * A null URL counts as not new, and so does a URL equal to the last failed page. In both cases
	 * onPrepareDialog skips the fetch and shows empty metadata.
	 */
	private boolean isNewTrackInfoHtml(String url) {
		return url != null && !url.equals(this.lastBad7Html);
	}

	/**
	 * Stores the request, then needs WRITE_EXTERNAL_STORAGE. Without it, the method shows a
	 * rationale dialog whose OK requests the permission, or requests it at once. The ringtone type
	 * doubles as the request code so onRequestPermissionsResult knows which sound to set, and the
	 * pending values stay set until that result. With permission it sets the sound now; type 3
	 * maps to sound code 4, so alarm at position 7 becomes setTrackAsSound(7, 4).
	 */
	private void requestStorageAndSetRingtone(final int type, final int index) {
		this.pendingRingtoneType = type;
		this.pendingRingtoneIndex = index;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int whichButton) {
							// Negative and unknown buttons drop the request; positive asks for the
							// permission, using the pending type as the request code.
							switch(whichButton) {
								case -2:
									Audio193324.this.pendingRingtoneType = -1;
									Audio193324.this.pendingRingtoneIndex = -1;
									return;
								case -1:
									ActivityCompat.requestPermissions(Audio193324.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										Audio193324.this.pendingRingtoneType);
									return;
								default:
									Audio193324.this.pendingRingtoneType = -1;
									Audio193324.this.pendingRingtoneIndex = -1;
									return;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							Audio193324.this.pendingRingtoneType = -1;
							Audio193324.this.pendingRingtoneIndex = -1;
						}
					});
				return;
			}

			// The direct request returns with the pending values still set;
			// onRequestPermissionsResult reads and clears them.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
				type);
			return;
		}

		switch(type) {
			case 1:
				this.setTrackAsSound(index, 1);
				break;
			case 2:
				this.setTrackAsSound(index, 2);
				break;
			case 3:
				this.setTrackAsSound(index, 4);
				break;
			default:
				break;
		}

		this.pendingRingtoneType = -1;
		this.pendingRingtoneIndex = -1;
	}

	// Gives a freshly loaded playlist the service's current track and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// When the service already plays the very playlist the screen holds, the index
				// recovery below is skipped. When it plays a different playlist, the method
				// returns and the service keeps its own list.
				if(!servicePlaylist.isIdentical(this.playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service index is trusted only when it is not -1 and its item matches the
					// service's current item. Otherwise the current item is searched in the new
					// list, first by item and then by uri. Example: the service plays a track
					// stored at index 5 that sits at index 2 after expanding, so indexOf returns 2
					// and the new list is set to 2.
					int trackNumber = servicePlaylist.getCurrentIndex();
					if(trackNumber == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNumber),
						this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							trackNumber = newPlaylist.indexOf(currentItem);
							if(trackNumber == -1) {
								trackNumber = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackNumber = -1;
						}
					}

					// An index of -1 or past the end leaves the new list's own current index
					// unchanged.
					if(newPlaylist.isValidIndex(trackNumber)) {
						newPlaylist.setCurrentIndex(trackNumber);
					}
				}

				// Copies the service's playback state so the list can mark the playing row.
				newPlaylist.playerState = this.audioService.getState();
			}

			// Reached whenever the playlists do not belong to different sets, including when the
			// service had no playlist; its start position resets to 0.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty text shows nothing. The toast is made once with empty text and then given new
	 * text, so quick messages replace one another.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * Looks the view up on first use and does nothing when the layout has no total-time view.
	 */
	private void setTotalTime(String time) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	/**
	 * Stores the request, then offers to open the system write-settings screen for this package.
	 * Its result returns to onActivityResult with request code 50, which continues to the storage
	 * step. Negative, unknown buttons and cancel drop the request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		this.pendingRingtoneType = type;
		this.pendingRingtoneIndex = index;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int whichButton) {
					switch(whichButton) {
						case -2:
							Audio193324.this.pendingRingtoneType = -1;
							Audio193324.this.pendingRingtoneIndex = -1;
							return;
						case -1:
							Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							permissionIntent.setData(Uri.parse("package:com.solsarix.bible.luther"));
							Audio193324.this.startActivityForResult(permissionIntent, 50);
							return;
						default:
							Audio193324.this.pendingRingtoneType = -1;
							Audio193324.this.pendingRingtoneIndex = -1;
							return;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Audio193324.this.pendingRingtoneType = -1;
					Audio193324.this.pendingRingtoneIndex = -1;
				}
			});
	}

	private void setCurrentTime(String time) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	/**
	 * A value of -1 asks for the accent to come from the toolbar theme's text color; if that theme
	 * attribute does not resolve, the previous accent stays. The off color is the theme's
	 * secondary shade of the accent, or the accent itself. Play, pause, previous, next, title and
	 * times get the accent, while shuffle and repeat start in the off color until their update
	 * methods run.
	 */
	private void applyControlColors(int theme_color) {
		if(theme_color == -1) {
			int accentColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(accentColorResId != 0) {
				theme_color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentColorResId));
				this.accentColorValue = theme_color;
			}
		} else {
			this.accentColorValue = theme_color;
		}

		this.inactiveColor = this.accentColorValue;
		int secondaryAccentColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(secondaryAccentColorResId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, secondaryAccentColorResId),
				this.accentColorValue);
		}

		ImageView playButton = (ImageView)this.findViewById(R.id.play);
		if(playButton != null) {
			playButton.setColorFilter(this.accentColorValue, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(this.accentColorValue, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if(trackTitleView != null) {
			trackTitleView.setTextColor(this.accentColorValue);
		}

		TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if(currentTimeView != null) {
			currentTimeView.setTextColor(this.accentColorValue);
		}

		ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setColorFilter(this.accentColorValue, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setColorFilter(this.accentColorValue, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if(totalTimeView != null) {
			totalTimeView.setTextColor(this.accentColorValue);
		}

	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for a ringtone (type 1), the device has telephony. Each
	 * failure shows a long toast and stops. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type; the type must be 1, 2 or 4, because getSoundTypeName throws on
	 * others.
	 */
	private void setTrackAsSound(int index, int type) {
		boolean externalStorageReady = isExternalStorageMounted();
		if(externalStorageReady) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}

				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
							this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if(!this.hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String error = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Records the text in statusText before any view lookup, so the title comparisons see it even
	 * when the title view is missing.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * Sets the index on the screen's playlist but reads the item through the adapter, so nothing
	 * starts when the adapter is missing or has no item at that position. With a service, it hands
	 * over the playlist, resets the start position and auto resume, and starts the play action
	 * with TRACK_INDEX. Clearing trackTitleView makes the next title update look the view up
	 * again.
	 */
	private void playTrackAt(final int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(index);
		}

		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
			this.startService(intent);
			this.trackTitleView = null;
			// Binds with the same play intent when not bound yet, and onServiceConnected then
			// refreshes the controls.
			if(!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackState();
			}
		}

	}

	/**
	 * Maps sound codes 1, 2 and 4 to their names; 3 and other values throw
	 * IllegalArgumentException, so callers convert the alarm menu type 3 to 4 first.
	 */
	private String getSoundTypeName(int type) {
		int soundNameId;
		switch(type) {
			case 1:
				soundNameId = R.string.ringtone;
				break;
			case 2:
				soundNameId = R.string.notification_sound;
				break;
			case 4:
				soundNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		String typeName = this.getString(soundNameId);
		return typeName;
	}

	/**
	 * Returns "audio_event": "Audio" lowercased, followed by "_event".
	 */
	private static String buildEventName() {
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Asks the manager to rebuild the playlist from the four track resource arrays and to save it
	 * afterwards. An empty shell playlist, carrying the name, the current shuffle and repeat modes
	 * and the class name as its id, goes into the manager's static slot first. The refresh spinner
	 * starts here; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193324.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio193324_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio193324/playlist_52";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio193324_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193324_track_files);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193324_track_titles);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio193324_track_descriptions);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193324_track_types);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193324_playlist.json");
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshProgress();
	}

	/**
	 * On first use, creates the adapter with this activity as click listener and context-menu
	 * creator; later calls swap the playlist into the existing adapter. Then it restores the saved
	 * scroll position. A pending auto play runs here when the service is already bound, and both a
	 * requested track and track 0 start only if the service is stopped or paused on another
	 * playlist.
	 */
	private void refreshPlaylistView() {
		if(this.recyclerView == null) {
			return;
		}

		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio193324));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		if(this.playlist != null && this.audioService != null) {
			if(this.autoPlayTrack >= 0) {
				boolean match = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !match) {
					this.playTrackAt(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else if(this.autoPlayPending) {
				boolean match = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !match) {
					this.playTrackAt(0);
				}

				this.autoPlayPending = false;
			}
		}

	}

	/**
	 * A private file under the "com.solsarix.bible.luther.AudioActivity" name holds the shuffle
	 * and repeat modes, while the list position uses getPreferences, which Android names after the
	 * activity class.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = this.getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Preferences default to OFF when nothing is stored, so the playlist and service fallbacks
	 * apply only when getPrefs returns null. valueOf throws IllegalArgumentException for a stored
	 * name that is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = this.loadRepeatMode();
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode: the stored "PLAYLIST_MODE" with SEQUENTIAL as its default, then
	 * the playlist, then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = this.loadShuffleMode();
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when nothing is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int currentIndex = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(currentIndex);
			}
		}

	}

	/**
	 * Saves the first fully visible row, or 0 when the layout manager reports -1 because no row is
	 * fully visible. It also saves the playlist's player state name and current index.
	 */
	private void saveListPosition() {
		if(this.layoutManager != null) {
			int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				android.content.SharedPreferences.Editor prefsEdit = prefs.edit();
				if(prefsEdit != null) {
					prefsEdit.putInt("listIndex", firstVisibleItem);
					if(this.playlist != null) {
						prefsEdit.putString("playerState", this.playlist.playerState.name());
						prefsEdit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					prefsEdit.commit();
				}
			}
		}

	}

	/**
	 * The gate used by many control actions: true only when the service is bound and its playlist
	 * isSamePlaylist with ours.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * From API 23 (M), writing system settings needs a runtime grant, which
	 * Settings.System.canWrite reports; earlier versions grant it at install, so the result there
	 * is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as a phone. Otherwise phone type 0 (PHONE_TYPE_NONE) marks
	 * a device without a radio, which hides and refuses the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
		boolean hasTelephony = telephony == null || telephony.getPhoneType() != 0;
		return hasTelephony;
	}

	/**
	 * Only the "mounted" state counts; read-only media does not.
	 */
	private static boolean isExternalStorageMounted() {
		boolean mounted;
		if("mounted".equals(Environment.getExternalStorageState())) {
			mounted = true;
		} else {
			mounted = false;
		}

		return mounted;
	}

	/**
	 * A background of -1 leaves the control strip's background untouched. The toolbar theme value
	 * goes on to applyControlColors, where -1 means derive the color from the theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int toolbarTheme) {
		if(backgroundColor != -1) {
			this.accentColor = backgroundColor;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(this.accentColor);
			}
		}

		this.applyControlColors(toolbarTheme);
	}

	/**
	 * The group id encodes the action and the item id carries the list position, which
	 * onContextItemSelected reads back. The groups are 6 for info (only when the item exists), 1
	 * for ringtone (if enabled and the device has telephony), 2 for notification, 3 for alarm and
	 * 4 for share. An invalid position or a missing playlist adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem fileItem = this.playlist.getItem(position);
			if(fileItem != null) {
				menu.setHeaderTitle(fileItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareInContextMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	public final String[] getActivityClasses() {
		String[] activityClasses = this.getResources().getStringArray(R.array.activity_000_classes);
		return activityClasses;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * A tap starts that track and logs a Play event; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position >= 0) {
			this.playTrackAt(position);
			buildEventName();
			this.getString(R.string.Audio193324_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio193324");
		}
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio193324_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adsHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request 50 returns from the write-settings screen. With the grant and a pending request, it
	 * moves on to the storage permission step; without the grant, the request is dropped. Every
	 * request code then reaches super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingRingtoneType != -1 && this.pendingRingtoneIndex != -1) {
					this.requestStorageAndSetRingtone(this.pendingRingtoneType, this.pendingRingtoneIndex);
				}
			} else {
				this.pendingRingtoneType = -1;
				this.pendingRingtoneIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the screen's playlist to the service and starts its current index (0 without a
	 * playlist) with player type 0. Pause and stop send their actions to the service. Previous and
	 * next go to the service when it plays our playlist; otherwise they move only the local cursor
	 * and redraw the list, or show error_no_playlist when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = 0;
					if(this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}

					intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					buildEventName();
					this.getString(R.string.Audio193324_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio193324");
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.prev) {
				if(this.isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(this.isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if(this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
				// on.
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast with the
				// new mode.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch(repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Group ids select the action and item ids give the list position; item id -1 and unknown
	 * groups go to super. Groups 1 to 3 pass the write-settings check first and then the storage
	 * permission before a sound is set, and a disabled option is consumed without action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId != -1) {
			int groupId = item.getGroupId();
			Intent intent;
			switch(groupId) {
				case 1:
					if(this.ringtoneEnabled) {
						if(this.canWriteSettings()) {
							this.requestStorageAndSetRingtone(1, itemId);
						} else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}

					return true;
				case 2:
					if(this.notificationEnabled) {
						if(this.canWriteSettings()) {
							this.requestStorageAndSetRingtone(2, itemId);
						} else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}

					return true;
				case 3:
					if(this.alarmEnabled) {
						if(this.canWriteSettings()) {
							this.requestStorageAndSetRingtone(3, itemId);
						} else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}

					return true;
				case 4:
					if(!this.shareInContextMenu) {
						return true;
					}

					// Builds the text with buildNowPlayingText, falls back to a labelled track
					// name when that is empty, and sends it as text/plain through ACTION_SEND.
					Intent sendIntent = null;
					if(this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(itemId);
						if(item2 != null) {
							String message = this.buildNowPlayingText(item2);
							if(message.length() == 0) {
								message = this.getString(R.string.listening_to,
									TrackLabels.getLabel(this, this.currentTrackIndex));
							}

							sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra("android.intent.extra.TEXT", message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(sendIntent != null) {
						this.startActivity(sendIntent);
					}

					return true;
				// Stores the item and opens progress dialog 3; onPrepareDialog picks the item up
				// and starts the fetch.
				case 6:
					if(this.playlist != null) {
						AudioItem fileItem = this.playlist.getItem(itemId);
						if(fileItem != null) {
							this.pendingTrackInfoItem = fileItem;
							this.showDialog(3);
						}
					}

					return true;
				// Downloads a downloadable, non-live item and passes a PendingIntent that plays
				// it, together with a second PendingIntent that reloads the saved playlist. Both
				// take fresh codes from RequestCodes.next, because extras do not make two
				// PendingIntents distinct, and a new code keeps one download's play request apart
				// from another's.
				case 11:
					if(this.playlist != null) {
						AudioItem fileItem = this.playlist.getItem(itemId);
						if(fileItem != null && fileItem.isDownloadable() && !fileItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist p = this.playlist;
							String trackTitleText = fileItem.title;
							intent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
							if(p != null) {
								intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", p.id);
							}

							intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
								Audio193324_PlaylistManager.getActionPrefix());
							if(trackTitleText != null && !trackTitleText.isEmpty()) {
								intent.putExtra("com.solsarix.bible.luther.extra.TITLE", trackTitleText);
							}

							Intent loadIntent = Audio193324_PlaylistManager.createLoadIntent(this,
								"Audio193324_playlist.json");
							intent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if(pendingIntent != null) {
								// With the cache bound, the download is requested directly;
								// otherwise a DOWNLOAD intent starts the cache service with the
								// autoplay flag and intent as extras.
								if(this.cacheService != null) {
									this.cacheService.download(fileItem.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", fileItem.uri);
									downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
									this.startService(downloadIntent);
								}

								buildEventName();
								this.getString(R.string.Audio193324_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio193324");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					return true;
				// Downloads without playing, either through the bound service or through a
				// DOWNLOAD intent with AUTOPLAY false.
				case 12:
					if(this.playlist != null) {
						AudioItem fileItem = this.playlist.getItem(itemId);
						if(fileItem != null && fileItem.isDownloadable() && !fileItem.type.isLiveStream()) {
							if(this.cacheService == null) {
								intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", fileItem.uri);
								intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
								this.startService(intent);
							} else {
								this.cacheService.startDownload(fileItem.uri);
							}
						}
					}

					return true;
				// Cancelling needs the bound cache service; without it, nothing happens.
				case 13:
					if(this.playlist != null && this.cacheService != null) {
						AudioItem fileItem = this.playlist.getItem(itemId);
						if(fileItem != null) {
							this.cacheService.cancelDownload(fileItem.uri);
						}
					}

					return true;
				// Both groups start the chosen track and log a Play event.
				case 14:
				case 15:
					this.playTrackAt(itemId);
					buildEventName();
					this.getString(R.string.Audio193324_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio193324");
					return true;
				// Pause (16) and stop (17) act only when the chosen row is the current track of
				// the playlist the service plays.
				case 16:
					if(this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}

					return true;
				case 17:
					if(this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}

					return true;
				// Restarts from the beginning. For the playing track it seeks to 0 and clears
				// stored progress; for another track it clears stored progress only when the cache
				// is bound. The list redraws when something changed.
				case 18:
					if(this.audioService != null && this.playlist != null) {
						boolean changed = false;
						if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if(this.cacheService != null) {
								this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
							}

							changed = true;
						} else if(this.cacheService != null) {
							this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
							changed = true;
						}

						if(changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					return true;
				// Deletes the cached copy, either directly or through a DELETE intent to the cache
				// service.
				case 19:
					if(this.playlist != null) {
						AudioItem fileItem = this.playlist.getItem(itemId);
						if(fileItem != null) {
							if(this.cacheService == null) {
								intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", fileItem.uri);
								this.startService(intent);
							} else {
								this.cacheService.deleteItem(fileItem.uri);
							}
						}
					}

					return true;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the control strip into its stub, wires the buttons and the list, and restores saved
	 * dialog and refresh state. Then it gets the playlist: when the manager is idle, an expandable
	 * playlist is loaded, or else one is built directly from the track arrays; when the manager is
	 * busy, the screen waits for its broadcast. It ends with the music volume stream, the ad
	 * banner, the rotation and the control colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setActivityTitle(R.string.Audio193324_activity_title);
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the layout root's own id instead of giving it the stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if(controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean trackInfoShowing = false;
		// A saved "GettingTrackInfo" item counts as showing track info, which makes the playlist
		// load below pass 0 as its maximum age.
		if(savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoShowing;
			this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingTrackInfoItem != null) {
				trackInfoShowing = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshActionNeedsUpdate = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = this.getIntent();
		if(startIntent != null) {
			// After recreation, the saved value wins over the intent extra, so a request already
			// used up (-1) is not replayed on rotation.
			this.autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: startIntent.getIntExtra("AutoPlayTrack", -1));
			startIntent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// While the manager is loading or expanding, no new request is sent. A fresh start only
		// recomputes whether the list is expandable, and an expansion in progress shows the
		// spinner.
		if(!Audio193324_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193324_track_types,
				R.array.Audio193324_track_files);
			if(this.playlistExpandable) {
				this.refreshActionNeedsUpdate = true;
				long refreshAge;
				if(!this.showingTrackInfo && !trackInfoShowing) {
					refreshAge = DateUtils.DAY_IN_MILLIS;
				} else {
					refreshAge = 0L;
				}

				this.loadPlaylist(refreshAge);
			} else {
				// A plain playlist is built in place from files, titles, descriptions and types,
				// with the stored modes and the class name as its id, and is shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio193324/playlist_52";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio193324_track_files,
					R.array.Audio193324_track_titles, R.array.Audio193324_track_descriptions,
					R.array.Audio193324_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getShuffleMode();
				tracksBuilder.repeatMode = this.getRepeatMode();
				tracksBuilder.id = this.getClass().getName();
				this.playlist = tracksBuilder.build();
				this.refreshPlaylistView();
			}
		} else {
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio193324_track_types,
					R.array.Audio193324_track_files);
				this.refreshActionNeedsUpdate = this.playlistExpandable;
			}

			if(Audio193324_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if(display != null) {
			this.lastRotation = display.getRotation();
		}

		this.applyControlColors(-1);
	}

	/**
	 * Managed dialogs are created here once per id and reused until removeDialog. Dialog 2
	 * inflates the info layout and keeps it in trackInfoView; OK and cancel both clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts a running
	 * fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int whichButton) {
							Audio193324.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							Audio193324.this.showingTrackInfo = false;
						}
					}).create();
				break;
			case 3:
				ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				dialog = gettingTrackInfoDialog;
				gettingTrackInfoDialog.setMessage(this.getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if(Audio193324.this.trackInfoTask != null) {
							Audio193324.this.trackInfoTask.cancel(true);
							Audio193324.this.trackInfoTask = null;
							Audio193324.this.pendingTrackInfoItem = null;
							Audio193324.this.removeDialog(3);
						}

					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Share is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh
	 * item stays only when refreshActionNeedsUpdate is set, and keeping its reference lets a
	 * deferred refreshSpinning start the spinner now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(this.shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(2);
				if(shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.refreshActionNeedsUpdate) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.refreshSpinning) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Stops the blink, cancels any running fetch and drops the service reference before the base
	 * class tears down.
	 */
	@Override
	public void onDestroy() {
		if(this.blinkTask != null) {
			this.blinkTask.stop();
		}
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text with a shareable uri appended, then the
	 * playlist's current item, and finally a labelled track name. Refresh saves the list position
	 * before expanding, so refreshPlaylistView can scroll back to it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = false;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemSelected = true;
				break;
			case R.id.refresh:
				this.saveListPosition();
				this.expandPlaylist();
				buildEventName();
				this.getString(R.string.Audio193324_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio193324");
				Analytics.logDetail("Audio", "Refresh", null);
				itemSelected = true;
				break;
			case R.id.repeat_mode_all:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemSelected = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemSelected = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemSelected = true;
				}
				break;
			case R.id.share:
				String message = "";
				if(this.audioService != null && this.audioService.isPrepared()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						message = this.getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasShareableUrl()) {
						if(message.length() > 0) {
							message = message + " ";
						}

						message = message + currentItem.uri;
					}
				} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					message = this.buildNowPlayingText(currentItem);
				}

				if(message.length() == 0) {
					message = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentTrackIndex));
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", message);
				this.startActivity(shareIntent);
				itemSelected = true;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if(this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}

				itemSelected = true;
				break;
			default:
				break;
		}

		return itemSelected || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position on every pause, so restoreListPosition finds it after the playlist
	 * arrives.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Fills the dialog each time it is shown. For dialog 2, each of artist, album, year, stream
	 * info and description shows its heading, rule and text only when non-empty. For dialog 3, it
	 * starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					String titleText;
					if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText = this.trackInfoTitle;
					} else {
						titleText = this.getString(R.string.track_has_no_title);
					}

					textView.setText(titleText);
				}

				View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if(artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if(artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}

					if(artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if(artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}

					if(albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}

					if(albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}

					if(albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}

					if(albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if(yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}

					if(yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}

					if(yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}

					if(yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if(shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}

					if(shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if(shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}

					if(shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
				View descLineView = this.trackInfoView.findViewById(R.id.description_line);
				TextView descTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descHeadingView != null) {
						descHeadingView.setVisibility(View.VISIBLE);
					}

					if(descLineView != null) {
						descLineView.setVisibility(View.VISIBLE);
					}

					if(descTextView != null) {
						descTextView.setText(this.trackInfoDescription);
						descTextView.setVisibility(View.VISIBLE);
						// Posting defers scrollTo until the dialog has laid out its text; before
						// layout, the scroll view has no content height to scroll through.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio193324.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descHeadingView != null) {
						descHeadingView.setVisibility(View.GONE);
					}

					if(descLineView != null) {
						descLineView.setVisibility(View.GONE);
					}

					if(descTextView != null) {
						descTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			AudioItem item = this.pendingTrackInfoItem;
			if(item != null) {
				// Live streams fetch stream info by URL unless that URL's page failed before;
				// assets are read through a file descriptor; other items go to FileInfoTask by
				// uri.
				if(item.type.isLiveStream()) {
					if(this.isNewTrackInfoHtml(item.uri)) {
						this.pendingTrackInfoItem = item;
						TrackInfoStreamListener listener = new TrackInfoStreamListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, item);
					if(item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						this.trackInfoTask = task;

						try {
							String assetSource = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							String assetName;
							// The asset path is the playlist folder, "/" and the item uri, or the
							// uri alone without a folder: folder "tracks" and uri "a.mp3" give
							// "tracks/a.mp3".
							if(folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetSource;
							} else {
								assetName = assetSource;
							}

							AssetManager manager = this.getAssets();
							AssetFileDescriptor afd = manager.openFd(assetName);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch(IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if(this.handler != null) {
								this.handler.post(new TrackInfoIoFailureRunnable(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, the progress dialog is closed and a toast is shown instead
				// of the info dialog.
				if(this.handler != null) {
					this.handler.post(new TrackInfoErrorRunnable(this));
				}

				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}

	}

	/**
	 * Checks the radio items that match the stored shuffle and repeat modes each time the menu
	 * opens; repeat falls back to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu submenu;
		int selectedItemId;

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			submenu = item.getSubMenu();
			if(submenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					selectedItemId = R.id.shuffle_mode_off;
				} else {
					selectedItemId = R.id.shuffle_mode_on;
				}

				MenuItem shuffleItem = submenu.findItem(selectedItemId);
				if(shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			submenu = item.getSubMenu();
			if(submenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				selectedItemId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						selectedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatItem = submenu.findItem(selectedItemId);
				if(repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the ringtone types from requestStorageAndSetRingtone, and code 3 (alarm)
	 * maps to sound code 4. The pending values are cleared afterwards in every case, including a
	 * denial or an unrelated code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingRingtoneIndex, 1);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingRingtoneIndex, 2);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingRingtoneIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRingtoneType = -1;
		this.pendingRingtoneIndex = -1;
	}

	/**
	 * For expandable playlists, reloads when the screen returns: an EXPANDED status expands again,
	 * SAVED loads with a one-day maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio193324_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog and refresh state for onCreate. The scroll offset is read from the live view
	 * only while the info dialog shows; otherwise no offset is saved and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("AutoPlayTrack", this.autoPlayTrack);
		if(this.pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", this.refreshActionNeedsUpdate);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player type, binds both services once with the START action and player type 0,
	 * registers the three local receivers when they are absent, and redraws the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		Intent intent;
		// bindRequested prevents a second bind while the first is still waiting for
		// onServiceConnected.
		if(!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			intent = new Intent("com.solsarix.bible.luther.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound beside it, so downloads and deletions go to it directly.
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if(this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.refreshPlaybackState();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers, drops the cached views so they are looked up
	 * again, and stops the refresh spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Audio193324_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// The cache bind is requested together with the audio bind, so the audio bind flag is
		// captured before it resets and also decides whether the cache connection must be unbound.
		boolean cacheBindRequested = this.bindRequested;
		if(this.serviceBound || this.bindRequested) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if(this.cacheBound || cacheBindRequested) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if(this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Off the UI thread, reconciles each playlist item's cache record with the files on disk and
	 * with the service, and returns whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio193324 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if(playlist != null && this.activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if(this.activity.audioService != null) {
					boolean currentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentItem;
					// Outside our playlist, the current item is AudioItem.empty(), so the isSameAs
					// comparisons below run against that placeholder.
					if(currentPlaylist) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = this.activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null) {
							String key = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if(this.activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(key);
								// A record marked downloaded loses the mark when caching is off or
								// the file is gone. A record in the DOWNLOADED state without the
								// mark gains it if the file exists, or else drops to NONE.
								if(cacheItem.downloaded) {
									if(!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.cacheService.setItemDownloaded(key, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setItemDownloaded(key, true);
									} else {
										this.activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, queued items that are downloadable and
								// not live start downloading. PLAYING or STREAMING marks left on
								// items that are not current become STOPPED.
								if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.cacheService.startDownload(item.uri);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrentItem)) {
									this.activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// record as it is.
							if(currentPlaylist && isCurrentItem) {
								CacheItem.CacheState playState;
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if(!this.activity.audioService.isPaused()) {
										continue;
									}

									playState = CacheItem.CacheState.PAUSED;
								}

								this.activity.cacheService.setItemState(key, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the file reconciliation runs.
					int count = this.activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null) {
							String key = item.uri;
							if(this.activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(key);
								if(cacheItem.downloaded) {
									if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									this.activity.cacheService.setItemDownloaded(key, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setItemDownloaded(key, true);
									} else {
										this.activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if(this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Redraws the list when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean)result;
			if(!this.isCancelled()) {
				if(changed && this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrentPlaylist = true;
				// Decided before the swap: false with no service; true when the service has no
				// playlist or plays the old one; false when it plays another.
				if(Audio193324.this.audioService == null || Audio193324.this.audioService.getPlaylist() != null &&
					!Audio193324.this.audioService.getPlaylist().isSamePlaylist(Audio193324.this.playlist)) {
					isCurrentPlaylist = false;
				}

				// The modes are read before the swap, so their playlist fallback uses the old
				// playlist; the new playlist then takes them over whatever the manager stored.
				Playlist.RepeatMode repeatMode = Audio193324.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio193324.this.getShuffleMode();
				Playlist p = Audio193324_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					Audio193324.this.playlist = p;
					Audio193324.this.playlist.repeatMode = repeatMode;
					Audio193324.this.playlist.shuffleMode = shuffleMode;
					Audio193324.this.syncServicePlaylist(Audio193324.this.playlist);
					Audio193324.this.refreshPlaylistView();
					Audio193324.this.updateShuffleIcon(Audio193324.this.getShuffleMode());
					Audio193324.this.updateRepeatIcon(Audio193324.this.getRepeatMode());
					// Saving right after loading writes the playlist back with the current modes.
					Audio193324.this.savePlaylist();
					if(isCurrentPlaylist) {
						Audio193324.this.audioService.setPlaylist(Audio193324.this.playlist);
						Audio193324.this.audioService.startPosition = 0;
					}

					Audio193324.this.refreshPlaybackState();
					if(Audio193324.this.audioService != null && Audio193324.this.isPlayingCurrentPlaylist() &&
						Audio193324.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if(Audio193324.this.blinkTask != null) {
							Audio193324.this.blinkTask.start();
						}
					}
				}

			} else if("com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio193324.this.expandPlaylist();
			} else if("com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = true;
				if(Audio193324.this.audioService == null || Audio193324.this.audioService.getPlaylist() != null &&
					!Audio193324.this.audioService.getPlaylist().isSamePlaylist(Audio193324.this.playlist)) {
					isCurrentPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = Audio193324.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio193324.this.getShuffleMode();
				Playlist p = Audio193324_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					Audio193324.this.playlist = p;
					Audio193324.this.playlist.repeatMode = repeatMode;
					Audio193324.this.playlist.shuffleMode = shuffleMode;
					Audio193324.this.syncServicePlaylist(Audio193324.this.playlist);
					Audio193324.this.refreshPlaylistView();
					Audio193324.this.updateShuffleIcon(Audio193324.this.getShuffleMode());
					Audio193324.this.updateRepeatIcon(Audio193324.this.getRepeatMode());
					if(isCurrentPlaylist) {
						Audio193324.this.audioService.setPlaylist(Audio193324.this.playlist);
						Audio193324.this.audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				Audio193324.this.stopRefreshProgress();
			} else if(!"com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if("com.solsarix.bible.luther.Audio193324.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
					if(statusName != null) {
						// valueOf throws IllegalArgumentException for a status name that is not in
						// PlaylistStatus.
						PlaylistStatus stats = PlaylistStatus.valueOf(statusName);
						switch(stats) {
							case ERROR_EXPANDING:
								Audio193324.this.stopRefreshProgress();
								break;
							default:
								break;
						}
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!Audio193324.this.isPlayingCurrentPlaylist()) {
				return;
			}

			if("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
				intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button at position 0. Stopped resets
				// the position and clears a real title. Playing redraws the whole strip, which
				// restarts the tick. Paused shows play and starts the blink. The list redraws
				// after any state so the row markers follow.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch(state) {
					case Preparing:
						if(Audio193324.this.audioService != null) {
							Audio193324.this.setTrackTitle(Audio193324.this.audioService.getNowPlayingText());
						}

						Audio193324.this.updatePlayPauseButtons(true);
						Audio193324.this.stopTimeBlink();
						if(Audio193324.this.seekBar != null) {
							Audio193324.this.seekBar.setProgress(0);
						}

						Audio193324.this.setCurrentTime("0:00");
						break;
					case Stopped:
						if(Audio193324.this.seekBar == null) {
							Audio193324.this.seekBar = (SeekBar)Audio193324.this.findViewById(R.id.seekbar);
						}

						if(Audio193324.this.seekBar != null) {
							Audio193324.this.seekBar.setProgress(0);
						}

						Audio193324.this.setCurrentTime("0:00");
						Audio193324.this.updatePlayPauseButtons(false);
						Audio193324.this.stopTimeBlink();
						// The no_track placeholder is kept; any other title is cleared.
						if(Audio193324.this.statusText != null && !Audio193324.this.statusText.equals(Audio193324.this.getString(
							R.string.no_track))) {
							Audio193324.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio193324.this.refreshPlaybackState();
						Audio193324.this.updatePlayPauseButtons(true);
						Audio193324.this.stopTimeBlink();
						break;
					case Paused:
						Audio193324.this.updatePlayPauseButtons(false);
						if(Audio193324.this.blinkTask != null) {
							Audio193324.this.blinkTask.start();
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = Audio193324.this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
				if(Audio193324.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
					Audio193324.this.seekBar.setProgress(seekPosition);
					Audio193324.this.setCurrentTime(TimeFormatter.format(seekPosition));
				}

			} else if("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. Text that arrives while the service is stopped and
				// a real title is on screen becomes "", so the cleared title stays cleared.
				String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
				if(nowPlayingText != null && nowPlayingText.length() != 0) {
					if(Audio193324.this.audioService != null && Audio193324.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
						Audio193324.this.statusText != null && !Audio193324.this.statusText.equals(Audio193324.this.getString(
						R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = Audio193324.this.getString(R.string.no_track);
				}

				Audio193324.this.setTrackTitle(nowPlayingText);
			} else if(!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)
				&& "com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					Audio193324.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Receives the stream info for an audio item.
	static final class TrackInfoStreamListener implements MediaCallbacks.Listener {
		/**
		 * Holds a strong reference to the activity and the item whose info was requested.
		 */
		final Audio193324 owner;
		final AudioItem item;

		TrackInfoStreamListener(final Audio193324 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onMetadata(final TrackMetadata2 trackInfo) {
			this.owner.showTrackInfo(this.item, trackInfo);
		}

		/**
		 * Only a missing or bad page is remembered, so the next request for that URL shows empty
		 * info. Other errors leave lastBad7Html as it was, and the next request fetches again.
		 */
		@Override
		public final void onError(final String errorUrl, final int errorCause) {
			if(errorCause == StreamInfoTask.ERROR_NO_PAGE || errorCause == StreamInfoTask.ERROR_BAD_PAGE) {
				this.owner.lastBad7Html = errorUrl;
			}
		}
	}

	// Shows the track info of an audio item once its metadata is received.
	static final class TrackInfoMetadataCallback implements MetadataCallback {
		final Audio193324 owner;
		final AudioItem item;

		TrackInfoMetadataCallback(final Audio193324 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Closes the progress dialog and ends the fetch. It takes the title and description from
		 * the item, and artist, album and year from the metadata, or blanks them when the metadata
		 * is null; the stream info stays blank. It resets the scroll to the top before showing
		 * dialog 2.
		 */
		@Override
		public final void onMetadataLoaded(final TrackMetadata metadata) {
			this.owner.removeDialog(3);
			this.owner.resetTrackInfo();
			this.owner.trackInfoTitle = this.item.title;
			if(metadata != null) {
				this.owner.trackInfoArtist = metadata.artist;
				this.owner.trackInfoAlbum = metadata.album;
				this.owner.trackInfoYear = metadata.year;
			}
			else {
				this.owner.trackInfoArtist = "";
				this.owner.trackInfoAlbum = "";
				this.owner.trackInfoYear = "";
			}
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			this.owner.updateTrackInfoViews();
			this.owner.showingTrackInfo = true;
			this.owner.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	static final class TrackInfoIoFailureRunnable implements Runnable {
		final Audio193324 owner;
		final AudioItem item;

		TrackInfoIoFailureRunnable(final Audio193324 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Shows the same dialog as a successful fetch, but with artist, album, year and stream
		 * info blank, and logs the failure to open the asset.
		 */
		@Override
		public final void run() {
			this.owner.removeDialog(3);
			this.owner.resetTrackInfo();
			this.owner.trackInfoTitle = this.item.title;
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			this.owner.updateTrackInfoViews();
			this.owner.showingTrackInfo = true;
			this.owner.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio193324 owner;

		TrackInfoErrorRunnable(final Audio193324 owner) {
			this.owner = owner;
		}

		/**
		 * Closes the progress dialog and shows unable_to_get_track_info as a toast; no info dialog
		 * opens.
		 */
		@Override
		public final void run() {
			this.owner.removeDialog(3);
			// Removes dialog 3.
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
