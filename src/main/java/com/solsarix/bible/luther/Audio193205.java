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
import android.graphics.PorterDuff;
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

/**
 * Acts as the click listener for the control buttons and as the row click and row context menu
 * callbacks; refreshPlaylistAdapter passes this activity to PlaylistAdapter in all three roles.
 */
public class Audio193205 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	// Debugging
	@SuppressWarnings({"PointlessBooleanExpression", "FieldCanBeLocal"})
	private static boolean logEnabled = true;
	/**
	 * Bundle keys for the track-info dialog state; onSaveInstanceState writes them and onCreate
	 * reads them back, so renaming one loses that value across a recreation.
	 */
	private final static String STATE_SHOWING_7 = "ShowingTrackInfo";
	private final static String STATE_GETTING_7 = "GettingTrackInfo";
	private final static String STATE_BAD_7 = "LastBad7Html";
	private final static String STATE_SCROLL_7 = "TrackInfoScrollY";
	private final static String STATE_TITLE_7 = "TrackInfoTitle";
	private final static String STATE_ALBUM_7 = "TrackInfoAlbum";
	private final static String STATE_ARTIST_7 = "TrackInfoArtist";
	private final static String STATE_YEAR_7 = "TrackInfoYear";
	private final static String STATE_CAST_7 = "TrackInfoShoutcast";
	private final static String STATE_DESCRIPTION_7 = "TrackInfoDescription";
	/**
	 * Bundle keys for the refresh flags, the expandable flag and the status text, which survive
	 * recreation the same way.
	 */
	private final static String REFRESH_ACTION_PENDING = "StartProgressWhenActionReady";
	private final static String REFRESH_ACTION_NEEDED = "NeedRefreshAction";
	private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private final static String STRING_STATUS = "StatusText";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it, and it
	 * differs from the codes 1 to 3 used for storage permission requests.
	 */
	private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;
	// Dialog IDs
	private static final int DLG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog; preparing DLG_BUSY is what starts the metadata load, and
	 * DLG_TRACK_INFO shows the result.
	 */
	private static final int DLG_BUSY = 3;
	/**
	 * A single static gate shared by every instance; shouldShowAds asks it whether ads are
	 * enabled.
	 */
	private static AndromoActivity.AdGate adChecker = new AndromoActivity.AdGate();
	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Hold an internal ringtone request (1 ringtone, 2 notification, 3 alarm) and its track index
	 * while permission dialogs and the settings screen are open; -1 means no request, and each
	 * outcome resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Null until serviceConnection connects and again after onDestroy, so nearly every use is
	 * guarded by a null check.
	 */
	private AudioService audioService;
	// Used by SeekBar
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Both icon colors start equal; applyThemeColors recomputes them from the theme or from the
	 * color given to applyColors.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	private int controlsBackgroundColor;
	// Playlist
	private Playlist playlist;
	/**
	 * Set by cacheConnection; when it is null the download and delete actions fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	// Track index to play after playlist is loaded
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;
	/**
	 * refreshPending records a request to show refresh progress made before the menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the options menu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	// Whether the playlist can be expanded
	private boolean playlistExpandable;
	/**
	 * Scroll offset of the track-info dialog's ScrollView; read from the view in
	 * onSaveInstanceState and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	// Track metadata information
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// If showing the track info dialog
	boolean showingTrackInfo;
	private PendingTask trackInfoTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Looked up lazily by setTrackTitle; playTrack and onStop clear it, and refreshControls treats
	 * a null here as a cue to rewrite the title from the service.
	 */
	private TextView trackTitleView;
	// Used to enable/disable context menu items
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareVisible = true;
	private boolean shareActionVisible = true;
	// The index of the stream to play
	int streamIndex = -1;
	// Used to retrieve metadata
	AudioItem pendingInfoItem;
	/**
	 * Running metadata loader for pendingInfoItem, the track whose details the busy dialog is
	 * waiting on; both are cleared when the result is shown or the busy dialog is cancelled, and
	 * pendingInfoItem is saved as a parcelable so a recreated activity resumes the load.
	 */
	TrackInfoTask infoLoadTask;
	/**
	 * URI of the last stream whose status page failed; hasNewBadHtml compares against it so that
	 * stream is not queried again. Being volatile, a write made on another thread is seen by the
	 * UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * One toast is reused so a new message replaces the shown one instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Mirrors the last text given to setTrackTitle; it is saved with the instance state and
	 * compared against the no_track string to decide whether a title may be overwritten.
	 */
	private String statusText;
	// True if bound to audioService
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop, so onStart does not bind twice and onStop still
	 * unbinds when the connection has not arrived yet.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs on connection: stores the service, redraws the controls, then reconciles the
		// activity's playlist with the one the service holds before any auto-play.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; get() may yield null, which is why
			// the steps below test audioService again.
			audioService = (AudioService) (((ServiceBinder)binder).serviceRef.get());
			serviceBound = true;
			// Controls are redrawn before the playlist handoff so they reflect the service's state
			// as soon as it is bound.
			refreshControls();
			// A service already paused on this playlist resumes the blinking time display that
			// marks the paused state.
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				// Start the blink helper
				if (blinkHelper != null)
					blinkHelper.start();
			}
			// Get the playlist
			if (playlist != null && audioService != null) {
				Playlist apl = audioService.getPlaylist();
				// A service with no tracks takes the activity's playlist from the start position,
				// without auto-resume.
				if (apl == null || apl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// When the service already holds this playlist, the activity adopts the
					// service's instance so both work on one object and index changes made by the
					// service show in the list.
					if (playlist.isSamePlaylist(apl)) {
						playlist = apl;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(apl);
					}
				}
				// Play a specific track
				if (autoPlayTrack >= 0) {
					// Reads as isStopped() || (isPaused() && not the same playlist): a service
					// paused on this playlist is left alone, while one paused on another playlist
					// is switched to the requested track.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are set from the stored modes, falling back to the playlist's or the
			// service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Runs on connection to the cache service; selection of the cache file happens before
		// mergeAndDelete is given this activity's own cache file name.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) (((ServiceBinder)binder).serviceRef.get());
			cacheBound = true;
			if (cacheService != null) {
				cacheService.selectCacheFile("audio_cache.dat");
				cacheService.mergeAndDelete("Audio193205_cache.dat");
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoTask = null;
		}
	};
	/**
	 * Created when the activity is constructed, so its posts run on the main thread; track-info
	 * results go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and time once, then reposts itself every 1000 ms only while the service
	 * is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				// A position of -1 means none is known; the SeekBar clamps the progress to its
				// range and the time shows 0:00.
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	// Toggles the current time view while paused
	private boolean blinkVisible = false;
	// Timer to blink current time
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		// Each tick flips the time view between visible and invisible; stopBlinking stops the
		// timer and forces the view visible again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private int displayRotation = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set in onCreateOptionsMenu only when refreshNeeded; while it is null, refresh requests are
	 * just recorded as pending.
	 */
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * Shows the refresh progress, or marks it pending until the refresh menu item exists.
	 */
	private void updateRefreshAction() {
		// When expandPlaylist runs from onCreate before the menu exists, refreshMenuItem is null,
		// so refreshPending becomes true and onCreateOptionsMenu expands the action later.
		boolean pending = true;
		if (refreshMenuItem != null) {
			pending = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshPending = pending;
	}
	/**
	 * Called when an expansion finishes or fails and in onStop, so no spinner survives into the
	 * next start.
	 */
	private void clearRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, persists it and shows the
	 * optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist apl = audioService != null ? audioService.getPlaylist() : null;
		if (apl != null) {
			apl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// A service list in the same order as ours is not shuffled again; this covers
					// the case where both fields point at one shared instance that was just
					// shuffled above.
					if (!apl.hasSameOrder(playlist)) {
						apl.shuffle();
					}
				} else {
					apl.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Save the mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved as the enum name and read back with valueOf in loadShuffleMode; commit
				// writes synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu calls pass null, so only the shuffle button shows a toast.
		if (message != null && message.length() > 0)
			showToast(message);
	}
	/**
	 * SHUFFLE only retints the current icon as active; SEQUENTIAL and any other mode reset the
	 * shuffle icon and tint it inactive.
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * loadShuffleMode returns SEQUENTIAL when nothing is stored, so the fallbacks below are
	 * reached only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	@Override
	public void onItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getAnalyticsEvent();
		getString(R.string.Audio193205_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio193205");
	}
	/**
	 * The service gets the mode through its setter and the activity's playlist through its field;
	 * the mode is then persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		// Save the mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	/**
	 * OFF and ALL_TRACKS share the plain repeat icon and differ in tint; ONE_TRACK switches to the
	 * repeat-one icon.
	 */
	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * As with shuffle, the stored value wins; loadRepeatMode defaults to OFF, so the fallbacks run
	 * only without preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * The same listener handles both buttons, so callers tell OK from cancel by the which
	 * argument; a back-press cancel goes to cancelListener.
	 */
	private void showAlertDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Empty or null messages show nothing; the toast is created on first use with empty text and
	 * then refilled.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * The pause button appears only when the service is playing and holds this activity's
	 * playlist; otherwise play is shown. A service playing another playlist therefore still shows
	 * play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean forPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (forPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (forPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Builds "audio_event" by lowercasing "Audio" and appending "_event".
	 */
	private static String getAnalyticsEvent() {
		String result = "Audio";
		result = result.toLowerCase();
		result += "_event";
		return result;
	}
	/**
	 * A missing TelephonyManager counts as having phone service; a device whose phone type is NONE
	 * returns false, which blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * True only when the external storage state equals MEDIA_MOUNTED; read-only media does not
	 * count.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Registers a playlist with no tracks added as the manager's current playlist, then asks the
	 * manager to expand it from the resource arrays and save the result to the JSON file.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193205.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio193205_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio193205/playlist_11";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist tempList = builder.build();
		// The manager reads this static current playlist, so it must be set before startService.
		Audio193205_PlaylistManager.setCurrentPlaylist(tempList);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193205_track_files);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193205_track_titles);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193205_track_descriptions);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193205_track_types);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193205_playlist.json");
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The outcome arrives later as PLAYLIST_EXPANDED or ERROR on PlaylistManagerReceiver.
		startService(intent);
		// Shows the refresh progress now, or marks it pending until the menu exists.
		updateRefreshAction();
	}
	/**
	 * Creates the adapter on first use and swaps in the current playlist afterwards, restores the
	 * scroll position, then runs the same auto-play logic as onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio193205);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		// Play a specific track
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Compared with the service's playlist before playing, so an already paused run of
				// this playlist is not restarted.
				boolean hasTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: this is isStopped() || (isPaused() && !hasTracks). A
				// paused service already holding these tracks is not restarted from here.
				if (audioService.isStopped() || audioService.isPaused() && !hasTracks) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				// Nothing is waiting to play, so the method ends here.
				if (!autoPlayPending)
					return;
				boolean hasTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !hasTracks) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	/**
	 * Mode keys live in this fixed-name preferences file, while the list position uses the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
	}
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
		// name.
		return prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null;
	}
	/**
	 * SEQUENTIAL is the default; valueOf throws on a stored name that is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	/**
	 * Scrolls to the index saved by saveListPosition, or to row 0 when none is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int lastPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastPos);
			}
		}
	}
	private void saveListPosition() {
		if (layoutManager == null) return;
		// Uses the first fully visible row; NO_POSITION, as with an empty list, is stored as 0.
		int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstIndex == RecyclerView.NO_POSITION)
			firstIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putInt("listIndex", firstIndex);
		if (playlist != null) {
			// Also save the playlist state and current track
			editor.putString("playerState", playlist.playerState.name());
			// Player state and current track are written next to the list position in the same
			// commit.
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}
	/**
	 * Marks the track current, hands the playlist to the service and asks it to play that index,
	 * binding first if the connection is not up.
	 */
	private void playTrack(int index) {
		// The current index changes even when the lookup below finds no item and the method
		// returns.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// recyclerView is set in onCreate, so this assumes onCreate has run.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item == null)
			return;
		if (audioService != null) {
			// The service gets this playlist each time, restarting from position 0 without
			// auto-resume.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes refreshControls rewrite the title from the
			// service's now-playing text.
			trackTitleView = null;
			// If not yet bound, binding with the play intent both delivers it and later triggers
			// onServiceConnected, which refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}
	/**
	 * Gate used by the receivers and controls: false when either the service or the playlist is
	 * missing, otherwise whether the service holds the same playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null || playlist == null)
			return false;
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Looks the view up once and caches it; a missing view leaves the text unset.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	/**
	 * Acts only once the time view is known, and forces it visible so pausing the blink never
	 * leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Resets the bar to 0 and the time to 0:00, looking up the bar if needed.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	/**
	 * A color of -1 means take the toolbar theme's text color; if that theme is not found the
	 * active color keeps its previous value. The inactive color is then derived from the active
	 * one.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
				activeIconColor = color;
			}
		} else {
			activeIconColor = color;
		}
		// Inactive starts equal to active and only differs when the toolbar theme supplies a
		// secondary color.
		inactiveIconColor = activeIconColor;
		int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId),
					activeIconColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeIconColor);
		TextView curTimeView = (TextView) findViewById(R.id.time_current);
		if (curTimeView != null)
			curTimeView.setTextColor(activeIconColor);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start inactive here; updateShuffleIndicator and updateRepeatIndicator
		// later switch them to the active color.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		TextView timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null)
			timeView.setTextColor(activeIconColor);
	}
	/**
	 * Rebuilds the control bar from the service's state; the seek bar is looked up again each time
	 * because onStop clears it.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		// Without a service, or while it plays another playlist, everything goes back to idle and
		// the list is redrawn.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		// Duration and position are only read once the player is prepared; until then the bar
		// stays at 0.
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// The title is rewritten only when there is no cached view, no status or only the
			// no_track text, so an error or stream text shown by a broadcast is kept.
			if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());
			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			// A duration of -1 shows as 0:00.
			int duration = audioService.getDuration();
			setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			// Starts the progressUpdater loop while playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// A new listener is set on each refresh; user drags seek the service only while it plays
		// this playlist, though the time label follows the drag in any case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist())
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}
	/**
	 * Ignores every broadcast while the service is not playing this playlist, then maps state,
	 * position, text and error broadcasts onto the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
				intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws on an unknown
				// name and on null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the pause button and the new title with the position reset,
				// before any audio starts.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopping clears the title only when it shows something other than the
					// no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					refreshControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Pausing starts the blinking time display.
				case Paused:
					updatePlayPauseButtons(false);
					// Start the blink helper
					if (blinkHelper != null)
						blinkHelper.start();
					break;
				default:
					break;
				}
				// Rows are redrawn after any state change so their per-track state follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track string; non-empty text is blanked while the
				// service is stopped and a real status is showing, so a stale title does not
				// linger.
				String text = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			} else if (!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)
					&& "com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
				// Only ERROR actions reach this branch, since TRACK_CHANGED is excluded first; a
				// null message leaves the title as it is.
				String msg = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}
	/**
	 * statusText is updated even when the view is missing, so the saved state and later checks
	 * still see the text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces the activity's, keeps
	 * the current modes and is handed to the service; a missing saved playlist triggers an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solsarix.bible.luther.Audio193205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it tests against the old playlist:
				// the service follows only if it has none or holds the same one.
				boolean hasTracks = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Keep the current settings, they are applied to the loaded playlist
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				// Modes are read before the swap so the loaded playlist takes the user's current
				// shuffle and repeat settings rather than those stored with it.
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
				// The manager hands the result over as its static current playlist; a null result
				// leaves everything unchanged.
				Playlist aPlaylist = Audio193205_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null) {
					playlist = aPlaylist;
					// Restore the settings
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					// Sync the playlists
					synchronizePlaylist(playlist);
					// The adapter is refreshed after synchronizing so auto-play sees the service's
					// updated playlist.
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Save the settings
					savePlaylist();
					// Sends the new instance again to a service that already followed this
					// playlist, restarting from position 0.
					if (hasTracks) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Controls are redrawn and a paused service restarts the blink, as on
					// connection.
					refreshControls();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						// Start the blink helper
						if (blinkHelper != null)
							blinkHelper.start();
					}
				}
			} else if ("com.solsarix.bible.luther.Audio193205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// No usable saved playlist exists, so the tracks are expanded from the
					// resource arrays instead.
					expandPlaylist();
			} else if ("com.solsarix.bible.luther.Audio193205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except that saving is left to the manager and the refresh
				// progress is cleared at the end.
				boolean hasTracks = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Keep the current settings, they are applied to the expanded playlist
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
				Playlist aPlaylist = Audio193205_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null) {
					playlist = aPlaylist;
					// Restore the settings
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					// Sync the playlists
					synchronizePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (hasTracks) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				clearRefreshAction();
			} else if (!"com.solsarix.bible.luther.Audio193205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.solsarix.bible.luther.Audio193205.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs handling here, to stop the refresh progress; other
				// statuses are ignored. valueOf throws on an unknown status name.
				String statuString = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
				if (statuString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statuString);
					switch (status) {
					case ERROR_EXPANDING:
						clearRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	// Hands the new playlist to the service, keeping the service's current track where possible
	private void synchronizePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens; otherwise the service ends up
		// holding the new playlist at position 0.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// Callers set the playlist field to newPlaylist first, so an identical service
				// playlist skips the index carry-over and only the player state is copied.
				if (!current.isIdentical(playlist)) {
					// A service playing a different playlist is left untouched.
					if (!current.isSamePlaylist(newPlaylist))
						return;
					int index = current.getCurrentIndex();
					// When the service's index no longer points at its current item, the item is
					// searched for in the new list, first as an item and then by URI; for example,
					// a current item that moved from index 3 to 5 gives index 5.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					// An index not valid in the new list, including -1, leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	/**
	 * Asks the manager to write the current playlist to the JSON file; the static current playlist
	 * must be set before startService because the manager reads it.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.solsarix.bible.luther.Audio193205.PlaylistManager.action.SAVE", null,
				this, Audio193205_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193205_playlist.json");
		Audio193205_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * The maximum age is passed through as an extra; the manager answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193205.PlaylistManager.action.LOAD", null,
				this, Audio193205_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193205_playlist.json");
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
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
			} else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	private boolean hasNewBadHtml(String uriString) {
		// True when the URI is non-null and differs from the last failed one; for a stream whose
		// page failed before, it returns false.
		return uriString != null && !uriString.equals(lastBadHtml);
	}
	/**
	 * Clears the loading state at once, then builds the dialog text on the main thread through the
	 * handler.
	 */
	private void showTrackInfo(final AudioItem fi, final TrackMetadata2 info) {
		infoLoadTask = null;
		pendingInfoItem = null;
		if (handler == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DLG_BUSY);
				String trackTitle;
				String metadataString;
				// No metadata, or the empty marker, shows only the item's own title.
				if (info == null || info == TrackMetadata2.empty()) {
					trackTitle = fi.title;
					metadataString = "";
				} else {
					String sep = System.getProperty("line.separator");
					// A song title is appended after a blank line; for example "Radio" with song
					// "Tune" becomes "Radio", two line separators, then "Tune".
					if (info.getSongTitle().length() > 0) {
						trackTitle = fi.title + sep + sep + info.getSongTitle();
					} else {
						trackTitle = fi.title;
					}
					// A status of 0 reads as offline, anything else as online, followed by the
					// listener counts and bitrate, one per line.
					metadataString = getString(info.status == 0 ?
							R.string.metadata_status_offline : R.string.metadata_status_online) + sep +
							getString(R.string.metadata_current_listeners, info.currentListeners,
									info.uniqueListeners) + sep +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
							getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
							getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Artist, album and year are blanked so earlier file metadata does not show for a
				// stream.
				trackInfoTitle = trackTitle;
				trackInfoShoutcast = metadataString;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = fi.description;
				trackInfoScrollY = 0;
				// The flag is set before showDialog so onPrepareDialog fills the views.
				showingTrackInfo = true;
				showDialog(DLG_TRACK_INFO);
				Analytics.logDetail("Audio", "Show Track Info", hasNewBadHtml(fi.uri) ?
						"Valid 7.html" : "Invalid 7.html");
			}
		});

	}

	/**
	 * Builds share text from an item: the title with artist, album and year in brackets, plus the
	 * URI when shareable; an item with no title uses its URI. For title "Intro", artist "A" and
	 * year "1999", the inner text is "Intro (A, 1999)".
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the fields present are listed, separated by commas, inside one pair of
				// brackets.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear)
						title += year;
					title += ")";
				}
				if (item.hasShareableUrl()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}
		// Non-empty text is wrapped in the listening_to string; empty text is returned as is, so
		// callers can supply a fallback.
		return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}
	// Determines if we can set the settings to use an MP3 as a ringtone
	private boolean canWriteSettings() {
		// Before Android 6.0 no grant is needed, so this is true; from then on the system's
		// write-settings grant decides.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	/**
	 * Stores the request, then either asks for storage permission (with a rationale dialog first
	 * when the system advises one) or, when already granted, maps the internal type to a
	 * RingtoneManager type and applies it at once.
	 */
	private void requestStoragePermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showAlertDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The internal type is the request code, so onRequestPermissionsResult
							// knows which sound type to set.
							ActivityCompat.requestPermissions(Audio193205.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
							break;
						default:
							// Declining drops the stored request.
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The result arrives in onRequestPermissionsResult; the pending fields stay set until
			// then.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestType);
			return;
		}
		// Internal codes map to RingtoneManager types: 1 to ringtone, 2 to notification and 3 to
		// alarm; the internal codes must not be passed to setAsRingtone directly.
		switch (requestType) {
		case 1:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		// Explains the need first; OK opens the system screen for this package, while cancel or
		// back drops the stored request.
		showAlertDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
					// The result returns to onActivityResult under request code 50, which
					// continues to the storage step.
					startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
					break;
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	/**
	 * @param audioIndex
	 *            Index of the track in the playlist
	 * @param requestType
	 *            Either RingtoneManager.TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE
	 */
	private void setAsRingtone(int audioIndex, int requestType) {
		// Checks run in order, each ending with a toast: storage mounted, a playlist, a valid
		// item, not a live stream, and phone service when a ringtone is requested.
		if (!isExternalStorageMounted()) {
			Toast.makeText(Audio193205.this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(requestType)), Toast.LENGTH_LONG).show();
			return;
		}
		// An index outside the playlist leaves the item null and reports that the item could not
		// be found.
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(audioIndex))
				item = playlist.getItem(audioIndex);
		} else {
			Toast.makeText(Audio193205.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item == null) {
			Toast.makeText(Audio193205.this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(Audio193205.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(requestType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && requestType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(Audio193205.this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		// SetRingtoneService receives the item, the playlist's folder and the sound type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", requestType);
		startService(intent);
	}
	// The request type is one from RingtoneManager (TYPE_NOTIFICATION, TYPE_ALARM or TYPE_RINGTONE)
	private String getSoundTypeName(int requestType) {
		// Takes a RingtoneManager type; any other value throws IllegalArgumentException.
		int stringId;
		switch (requestType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + requestType);
		}
		return getString(stringId);
	}

	@Override
	protected final void applyColors(int backgroundColor, int iconColor) {
		// A background of -1 keeps the layout's own color; the icon color goes on to
		// applyThemeColors, where -1 means the theme's color.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsBackgroundColor);
		}
		applyThemeColors(iconColor);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id carries the action and the item id the playlist index; long-pressing row 4
		// with share visible adds track info as group 6 and share as group 4, both with id 4.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs phone service, so devices without telephony never
			// offer it.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareVisible)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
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
		return getString(R.string.Audio193205_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Delegates to the shared static gate.
		return adChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, a granted write permission continues to the storage
		// step for the stored request; otherwise the request is dropped.
		if (requestCode == REQUEST_CODE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		// Play hands the playlist to the service and asks it to play the playlist's current index,
		// or 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEvent();
				getString(R.string.Audio193205_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio193205");
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// When the service is not playing this playlist, previous and next only move the
			// list's current index and redraw the rows, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes; the repeat button cycles OFF,
			// ONE_TRACK, ALL_TRACKS and back to OFF.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// The menu item id carries the playlist index and the group id carries the action. An id
		// of -1 means the item did not come from onCreateItemContextMenu.
		if (index == -1)
			return super.onContextItemSelected(item);
		// Groups 1 to 3 go through the permission chain, 4 shares, 6 shows track info, 11 to 13
		// and 19 manage downloads, 14 to 17 control playback and 18 rewinds.
		int groupId = item.getGroupId();
		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				// The write-settings grant is checked first; without it the settings screen opens
				// and onActivityResult later runs the storage step.
				if (canWriteSettings())
					requestStoragePermission(1, index);
				else
					requestWriteSettingsPermission(1, index);
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					requestStoragePermission(2, index);
				else
					requestWriteSettingsPermission(2, index);
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					requestStoragePermission(3, index);
				else
					requestWriteSettingsPermission(3, index);
			}
			break;
		case 4:
			if (shareVisible) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Empty share text falls back to the label for streamIndex.
						String text = describeTrack(audioItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to, TrackLabels.getLabel(this, streamIndex));
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Showing the busy dialog runs onPrepareDialog, which starts the metadata load
					// for this item.
					pendingInfoItem = audioItem;
					showDialog(DLG_BUSY);
				}
			}
			break;
		// Builds a PendingIntent that plays the track through AudioService once the download
		// completes, carrying the playlist id, the manager's action prefix, the title and a nested
		// intent that reloads the playlist.
		case 11:
			// Download the track and play it when done
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code, since intents differing only
					// in extras would otherwise resolve to the same PendingIntent.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
							Audio193205_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
					Intent loadIntent = Audio193205_PlaylistManager.createLoadIntent(this, "Audio193205_playlist.json");
					playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlay != null) {
						// A bound cache service downloads directly; otherwise a DOWNLOAD intent
						// carries the play intent as its auto-play target.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, pendingPlay);
						} else {
							Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getString(R.string.Audio193205_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio193205");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Same download without auto-play; only downloadable, non-live items are accepted.
		case 12:
			// Download the track
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.startDownload(audioItem.uri);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			break;
		// Both groups simply play the chosen row.
		case 14:
		case 15:
			playTrack(index);
			getAnalyticsEvent();
			getString(R.string.Audio193205_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio193205");
			break;
		// Pause and stop act only on the row that is the current track of the service's playlist;
		// other rows are ignored.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// The current track is sought to 0 and its stored progress reset; any other row only has
		// its stored progress reset, which needs the cache service.
		case 18:
			// Rewind the track
			if (audioService != null && playlist != null) {
				boolean updated = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemProgress(playlist.getItemUri(index), 0);
					updated = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getItemUri(index), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// Delete the cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService == null) {
						Intent deleteIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		// Unknown groups go to the superclass; handled groups return true even when their checks
		// skipped the action.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the UI, restores the dialog and refresh state, then either requests the playlist from
	 * the manager or builds it from resources; the result arrives through the receivers registered
	 * in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio193205_activity_title);
		// The control bar is a ViewStub inflated from music_controls; NO_ID keeps the inflated
		// view's own id, and a failed inflation hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout when the adapter's contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_7);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_BAD_7);
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_7);
			// A saved pending item means a metadata load was in flight, which counts as restoring
			// the dialog.
			if (pendingInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(STATE_TITLE_7);
			trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM_7);
			trackInfoArtist = savedInstanceState.getString(STATE_ARTIST_7);
			trackInfoYear = savedInstanceState.getString(STATE_YEAR_7);
			trackInfoShoutcast = savedInstanceState.getString(STATE_CAST_7);
			trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION_7);
			trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_7, 0);
			statusText = savedInstanceState.getString(STRING_STATUS);
			if (statusText != null)
				setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean(REFRESH_ACTION_PENDING);
			refreshNeeded = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Saved state wins over the intent; since the saved value is -1 once a track has
			// played, a recreated activity does not replay it.
			autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1));
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from the JSON file with a
		// one-day maximum age, or 0 while the track-info dialog is being restored; other playlists
		// are built straight from the resource arrays.
		if (!Audio193205_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio193205_track_types,
					R.array.Audio193205_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio193205/playlist_11";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio193205_track_files,
						R.array.Audio193205_track_titles, R.array.Audio193205_track_descriptions,
						R.array.Audio193205_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is busy and its result will arrive by broadcast; the flags are only
			// recomputed on a fresh start, and an expansion in progress shows the refresh
			// progress.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio193205_track_types, R.array.Audio193205_track_files);
			}
			if (Audio193205_PlaylistManager.isExpanding(this))
				updateRefreshAction();
		}
		// Stream 3 is the music stream, so the volume keys adjust playback volume on this screen.
		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 takes the icon colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DLG_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
			// the dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// OK and cancel both clear the flag so the dialog is not restored after
					// recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DLG_BUSY: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running load and removes the dialog so it is not restored
			// later; with no task running, nothing is done.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (infoLoadTask != null) {
						infoLoadTask.cancel(true);
						infoLoadTask = null;
						pendingInfoItem = null;
						removeDialog(DLG_BUSY);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is shown as an action icon when shareActionVisible is true and removed otherwise.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists, and a request recorded before the
		// menu existed is replayed now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				updateRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onDestroy() {
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingInfoItem = null;
		// Dropping the service reference makes later callbacks see no service.
		audioService = null;

		if (blinkHelper != null)
			blinkHelper.stop();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Refresh saves the scroll position first, then re-expands the playlist.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getString(R.string.Audio193205_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio193205");
			Analytics.logDetail("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String text = "";
			// A prepared service supplies the now-playing title plus the current item's shareable
			// URI; otherwise the playlist's current item is described.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl()) {
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
			// With nothing to describe, the share text uses the label for streamIndex.
			if (text.length() == 0)
				text = getString(R.string.listening_to, TrackLabels.getLabel(this, streamIndex));
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle entries report false, so super.onOptionsItemSelected also runs for them.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playback state are saved whenever the activity leaves the
		// foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The track-info dialog shows each section only when its text is non-empty, hiding its
		// heading, rule and text otherwise.
		if (id == DLG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position of the dialog
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll applies after the dialog has laid out its
							// content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DLG_BUSY) {
			// Chooses a loader for the pending item: a live stream not known to fail is queried
			// for its status page, a known failing stream shows empty info, an asset is read from
			// the APK and any other item from its URI.
			final AudioItem infoItem = pendingInfoItem;
			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					if (hasNewBadHtml(infoItem.uri)) {
						pendingInfoItem = infoItem;
						// Stream results come back through showTrackInfo, which posts to the
						// handler.
						StreamInfoTask task = new StreamInfoTask(new MediaCallbacks.Listener() {
							@Override
							public void onMetadata(TrackMetadata2 info) {
								showTrackInfo(infoItem, info);
							}

							@Override
							public void onError(String streamUrl, int code) {
								// A stream without a usable status page is not asked again.
								if (code == StreamInfoTask.ERROR_BAD_PAGE
										|| code == StreamInfoTask.ERROR_NO_PAGE)
									lastBadHtml = streamUrl;
							}
						});
						infoLoadTask = task;
						task.execute(new String[]{infoItem.uri});
						return;
					}
					showTrackInfo(infoItem, TrackMetadata2.empty());
					return;
				}
				pendingInfoItem = infoItem;
				// Shared by the asset and file loaders.
				MetadataCallback listener = new MetadataCallback() {
					@Override
					public void onMetadataLoaded(TrackMetadata info) {
						// Runs on the UI thread. The file's tags fill artist, album and year;
						// without tags they stay empty.
						removeDialog(DLG_BUSY);
						infoLoadTask = null;
						pendingInfoItem = null;
						trackInfoTitle = infoItem.title;
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = infoItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DLG_TRACK_INFO);
						Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
					}
				};
				if (infoItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoLoadTask = task;
					try {
						String uri = infoItem.uri;
						String folder = (playlist != null ? playlist.folder : null);
						// The playlist folder prefixes the asset path, so folder "audio" and URI
						// "a.mp3" open "audio/a.mp3"; an empty or null folder uses the URI alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoLoadTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DLG_BUSY);
									Toast.makeText(Audio193205.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(listener);
				infoLoadTask = task;
				task.execute(new String[]{infoItem.uri});
				return;
			}
			// With no item to describe, the busy dialog is removed at once and the user is told so.
			if (handler != null) {
				// With no item to describe, the busy dialog is removed at once and the user is
				// told so.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DLG_BUSY);
						Toast.makeText(Audio193205.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
			Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the internal type 1 to 3; a grant applies the stored track with the
	 * matching sound type, and the stored request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expandable playlist is re-expanded if the manager's status
		// is EXPANDED, or reloaded with a one-day maximum age if it is SAVED.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio193205_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Set when the activity is recreated for a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores -1 once the track has played, so recreation does not replay it.
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		if (pendingInfoItem != null)
			outState.putParcelable(STATE_GETTING_7, pendingInfoItem);
		outState.putString(STATE_BAD_7, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_7, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_SCROLL_7, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TITLE_7, trackInfoTitle);
		outState.putString(STATE_ALBUM_7, trackInfoAlbum);
		outState.putString(STATE_ARTIST_7, trackInfoArtist);
		outState.putString(STATE_YEAR_7, trackInfoYear);
		outState.putString(STATE_CAST_7, trackInfoShoutcast);
		outState.putString(STATE_DESCRIPTION_7, trackInfoDescription);
		outState.putBoolean(REFRESH_ACTION_PENDING, refreshPending);
		outState.putBoolean(REFRESH_ACTION_NEEDED, refreshNeeded);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STRING_STATUS, statusText);
	}

	/**
	 * Binds the playback and cache services once per start, registers the three local receivers
	 * and redraws the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Guards against binding again while a connection is pending or up; onStop clears both
		// flags.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
			// The START action intent binds and creates the service if needed.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound beside it, so downloads and deletions go to it directly.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created here and dropped in onStop, so each start registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193205.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193205.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solsarix.bible.luther.Audio193205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solsarix.bible.luther.Audio193205.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Redraws with whatever service state is known; onServiceConnected redraws again once
		// bound.
		refreshControls();
	}

	/**
	 * Saves the playlist, cancels the sync task, unbinds both services, unregisters the receivers
	 * and forgets cached views so the next start begins clean.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Audio193205_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The binding flag is read before the first block clears it, because both services are
		// bound together and the cache unbind also depends on it.
		boolean bindsMade = serviceBinding;
		if (serviceBound || bindsMade) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		clearRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Runs on a worker thread, matching the cache service's records with files on disk and with
	 * the service's current track, and returns whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's fields through it.
		 */
		Audio193205 activity;
		@Override
		protected void onCancelled() {
		}
		@Override
		protected Object doInBackground(Object[] params) {
			boolean updateNeeded = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Check if currently playing, load the current item URI
				boolean bUseCache = CachePreferences.isCacheEnabled();
				// With auto-download on, records still queued are started again.
				boolean bResume = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean bIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside this playlist, an empty item stands in for the current track so no
					// row matches it.
					AudioItem trackInfo = bIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uriString = item.uri;
						boolean bIsGivenCurrent = item.isSameAs(trackInfo);
						if (activity.cacheService.hasItem(uriString)) {
							CacheItem cacheInfo = activity.cacheService.getItem(uriString);
							// Update availability state as needed
							if (!cacheInfo.downloaded) {
								// A record in state DOWNLOADED but not flagged downloaded is
								// flagged when its file exists, or reset to NONE when the file is
								// missing or caching is off.
								if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									boolean bValid = false;
									if (bUseCache && activity.cacheService != null) {
										if (cacheInfo.fileName != null && cacheInfo.fileName.length() > 0) {
											String cachePath = activity.cacheService.getItemPath(cacheInfo.fileName);
											File f = new File(cachePath);
											bValid = f.exists();
										}
									}
									if (bValid) {
										activity.cacheService.setItemDownloaded(uriString, true);
									} else {
										// Mark as not downloaded since the cached file can't be used
										activity.cacheService.setItemState(uriString, CacheItem.CacheState.NONE);
									}
									updateNeeded = true;
								}
							} else {
								// A record flagged downloaded whose file is missing, or with
								// caching off, loses the flag.
								boolean bValid = false;
								if (bUseCache && activity.cacheService != null) {
									if (cacheInfo.fileName != null && cacheInfo.fileName.length() > 0) {
										String cachePath = activity.cacheService.getItemPath(cacheInfo.fileName);
										File f = new File(cachePath);
										bValid = f.exists();
									}
								}
								if (!bValid) {
									// Mark as not downloaded since the cached file can't be used
									activity.cacheService.setItemDownloaded(uriString, false);
									updateNeeded = true;
								}
							}
							CacheItem.CacheState state = cacheInfo.state;
							if (bResume && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.startDownload(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								// A playing or streaming marker on any row that is not the
								// service's current track becomes STOPPED.
								if (!bIsCurrent || !bIsGivenCurrent) {
									// This item isn't current, mark as stopped so it doesn't look like
									// it's playing
									activity.cacheService.setItemState(uriString, CacheItem.CacheState.STOPPED);
									updateNeeded = true;
								}
							}
						}
						// The current track gets its live state: STREAMING or PLAYING while
						// playing, PAUSED when paused.
						if (bIsCurrent && bIsGivenCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(uriString, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemState(uriString, CacheItem.CacheState.PLAYING);
								}
								updateNeeded = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemState(uriString, CacheItem.CacheState.PAUSED);
								updateNeeded = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; play-state markers are left as
					// they are.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uriString = item.uri;
						if (activity.cacheService.hasItem(uriString)) {
							CacheItem cacheInfo = activity.cacheService.getItem(uriString);
							// Update availability state as needed
							if (!cacheInfo.downloaded) {
								if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									boolean bValid = false;
									if (bUseCache && activity.cacheService != null) {
										if (cacheInfo.fileName != null && cacheInfo.fileName.length() > 0) {
											String cachePath = activity.cacheService.getItemPath(cacheInfo.fileName);
											File f = new File(cachePath);
											bValid = f.exists();
										}
									}
									if (bValid) {
										activity.cacheService.setItemDownloaded(uriString, true);
									} else {
										// Mark as not downloaded since the cached file can't be used
										activity.cacheService.setItemState(uriString, CacheItem.CacheState.NONE);
									}
									updateNeeded = true;
								}
							} else {
								boolean bValid = false;
								if (bUseCache && activity.cacheService != null) {
									if (cacheInfo.fileName != null && cacheInfo.fileName.length() > 0) {
										String cachePath = activity.cacheService.getItemPath(cacheInfo.fileName);
										File f = new File(cachePath);
										bValid = f.exists();
									}
								}
								if (!bValid) {
									// Mark as not downloaded since the cached file can't be used
									activity.cacheService.setItemDownloaded(uriString, false);
									updateNeeded = true;
								}
							}
						}
					}
				}
			}
			// The Boolean result reaches onPostExecute on the UI thread.
			return updateNeeded;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updateNeeded = (Boolean)result;
			// Rows are redrawn only when the task was not cancelled and some record changed.
			if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
