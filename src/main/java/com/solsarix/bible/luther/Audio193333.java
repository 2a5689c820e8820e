/*
 * Runs an audio player screen: a RecyclerView lists the tracks of a Playlist, and music controls
 * drive an AudioService that the activity binds to in onStart and unbinds in onStop. The Playlist
 * is either built from resource arrays or loaded and expanded by Audio193333_PlaylistManager. An
 * AudioCacheService, bound at the same time, handles downloads and cached files. The activity and
 * the service exchange Playlist objects through setPlaylist and getPlaylist, and isPlaylistActive
 * gates the prev and next buttons, the seek bar and AudioServiceReceiver on both holding the same
 * playlist. Changes reach the screen as local broadcasts handled by AudioServiceReceiver and
 * PlaylistManagerReceiver, while shuffle and repeat modes persist in shared preferences. A
 * per-track context menu routes by group id to a track info dialog filled by background metadata
 * tasks, to sharing, to cache downloads, and to setting a system sound after write-settings and
 * storage permission steps.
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

public class Audio193333 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuCreator {
	/**
	 * Background colour of the music controls, stored only when applyColors receives a value other
	 * than -1.
	 */
	private int controlsColor;
	protected RecyclerView recyclerView;
	/**
	 * Kept so saveListPosition and restoreListPosition can read and set the first visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/** Is the track info dialog showing? */
	boolean showingTrackInfo;
	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true, otherwise null;
	 * startRefreshProgress and stopRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu then starts it, and the flag survives rotation through the instance
	 * state.
	 */
	private boolean startProgressWhenReady;
	/** Should the refresh action be shown? */
	private boolean needRefreshAction;

	/**
	 * Passed to TrackLabels.getLabel to build the fallback share text when no text can be built
	 * from a playlist item.
	 */
	int lastTrackIndex = -1;
	/**
	 * The playlist shown in the list; onServiceConnected may swap it for the service's copy when
	 * isSamePlaylist holds, and the playlist manager broadcasts replace it after a load or expand.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop; playTrack binds again when
	 * it is false.
	 */
	private boolean serviceBound;
	/**
	 * Obtained from the binder on connection and nulled in onDestroy; most controls check it for
	 * null and do nothing without it.
	 */
	private AudioService audioService;

	// used by context menu: Audio Cache Service
	private boolean cacheServiceBound;
	/**
	 * Bound in onStart together with the audio service; context menu actions call it directly when
	 * non-null and otherwise send intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingTask pendingTask;

	// seek bar and associated indicators
	private SeekBar seekBar;
	/**
	 * The three views below are looked up lazily by their setters; trackTitleView is set back to
	 * null in playTrack and onStop, so the next setTrackTitle looks it up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// play and pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each receiver field is non-null only while registered; onStart registers when null and
	 * onStop unregisters and nulls it, so registration happens at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Local broadcasts stay inside the app's process; all three receivers go through this manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/** Label for currently playing track */
	private String statusText;

	// Section - Track Info pop-up
	private View trackInfoView;
	// pre-built strings for track info display
	String trackTitleInfo;
	/**
	 * These strings are filled by fillTrackInfo, FileInfoCallback or FileInfoFailedRunnable, read
	 * by onPrepareDialog for dialog 2, and saved in onSaveInstanceState so the dialog survives
	 * rotation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog, saved only while the dialog shows and restored
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/** status of fetching the track information */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running metadata fetch; cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last stream url whose info page failed; isNewHtml compares against it so that url is not
	 * fetched again. Being volatile, a write from any thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	// End Section - Track Info pop-up

	// Section - Expandable playlist stuff
	/** does this activity use an expandable playlist */
	private boolean playlistExpandable;

	/**
	 * Always reset to false in onCreate; when true, the first track is played once the service
	 * connects or the list is bound.
	 */
	private boolean needsInitialPlay;
	/**
	 * Prevents a second bind while one is pending; onStop unbinds when it or serviceBound is set.
	 */
	private boolean serviceBindRequested;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	// End Section

	/** if set, the track which should automatically be played after loading the playlist */
	private int autoPlayTrack = -1;

	/**
	 * Display rotation recorded in onCreate; stays -1 if no default display is found.
	 */
	private int displayRotation = -1;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position of a sound request
	 * awaiting permission; -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * rather than queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Used until applyThemeColors, which onCreate calls, assigns the accent; secondaryColor is
	 * then recomputed from the accent.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	// by default there is no ringtone menu
	private boolean ringtoneMenuEnabled = false;
	/**
	 * Like ringtoneMenuEnabled, these flags decide which context menu items are added and whether
	 * their selection does anything.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	// by default there is a share menu
	private boolean shareMenuEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareAction = true;

	// Section - Blink the current time UI element while paused
	private boolean currentTimeBlink = false;

	/**
	 * Created during construction on the activity's thread, so runnables posted to it from the
	 * track info code run there.
	 */
	private final Handler handler = new Handler();

	private static boolean sEnabled = true;

	// our ad gate helper
	private static AndromoActivity.AdGate sHelper = new AndromoActivity.AdGate();

	// Connection to the audio playback service
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Runs when the audio service binds: it reconciles the two playlists, resumes blinking for
		// a paused track and handles any pending auto play.
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder binder) {
			// The service reference comes out of the binder's serviceRef; the later null checks
			// cover a null result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			// restart the blink timer if the track is paused
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// When the service already holds a non-empty playlist that isSamePlaylist accepts, the
			// activity adopts the service's object so both share one position and state; with an
			// empty or absent service playlist the activity pushes its own instead.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					// copy the existing playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// start playback of the selected item if there is one or of the
				// first item in the playlist on the activity's initial startup
				if (autoPlayTrack >= 0) {
					// && binds tighter than ||, so this plays when the service is stopped, or
					// paused on a different playlist. For example, paused on this same playlist
					// leaves the paused track alone, while playing never restarts anything.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					// The requested track is used once; clearing it keeps a later reconnection
					// from replaying it.
					autoPlayTrack = -1;
					needsInitialPlay = false;
				} else if (needsInitialPlay) {
					playTrack(0);
					needsInitialPlay = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}

	};

	// Connection to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder binder) {
			// Picks the shared cache file, then folds in the per-activity cache file by name; the
			// mergeAndDelete name suggests it removes the file afterwards.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio193333_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// Any pending task tied to the lost cache service is dropped.
			pendingTask = null;
		}

	};

	/**
	 * Each tick flips the current time view between visible and invisible; startTimeBlink runs it
	 * while paused and resetTimeBlink stops it and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// alternate the visibility of the current time
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(currentTimeBlink ? View.VISIBLE
								: View.INVISIBLE);
				currentTimeBlink = !currentTimeBlink;
			}
		}
	});

	// A timer task to update the seekbar with the current position of the
	// audio we are playing
	private Runnable progressUpdater = new Runnable() {

		// Copies the service position into the seek bar and time text, then reposts itself every
		// 1000 ms only while the service reports playing, so the chain ends by itself on pause or
		// stop. A position of -1 shows 0:00.
		@Override
		public final void run() {

			if (audioService != null) {

				// update the seekbar when there is a media player to do so
				// with
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1) {

						seekBar.setProgress(currentPosition);
						String currentTimeString = TimeFormatter
								.format(currentPosition);
						setCurrentTimeText(currentTimeString);
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");

					}

					// update the view every second while the mediaPlayer is
					// running
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}

			}
		}
	};

	/**
	 * Show repeat mode
	 * 
	 * @param repeatMode
	 *            The repeat mode to show
	 * @param toastMessage
	 *            Text message to display in a toast (show no toast if null or
	 *            blank)
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// set the repeat mode on the audio service
		if (audioService != null) {
			// Sets the mode on the service, on the activity's playlist and in the indicator, then
			// writes it under REPEAT_MODE with a synchronous commit, so getRepeatMode reads it
			// back at once.
			audioService.setRepeatMode(repeatMode);
		}
		// Set the repeat mode on the playlist.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// update the UI indicator
		updateRepeatIndicator(repeatMode);
		// save it to the preferences
		SharedPreferences prefs = getAudioPreferences();
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// show a toast if requested
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	/**
	 * Update the UI to show that the repeat mode has changed.
	 * 
	 * @param repeatMode
	 *            The new repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Picks the icon by mode: OFF and unknown modes get the plain repeat icon in the secondary
		// colour, ALL_TRACKS the same icon in the accent, ONE_TRACK the repeat-one icon in the
		// accent.
		ImageView view = findViewById(R.id.indicator_repeat);
		if (null != view) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				// The second setColorFilter call below replaces this one, so the accent tint is
				// what shows for ALL_TRACKS.
				view.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			}
		}
	}

	/**
	 * Show shuffle mode
	 * 
	 * @param shuffleMode
	 *            The shuffle mode to show
	 * @param toastMessage
	 *            Text message to display in a toast (show no toast if null or
	 *            blank)
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String toastMessage) {

		// Set the shuffle mode on the playlist if there
		if (playlist != null) {
			// The activity playlist is shuffled first; the service playlist below is shuffled only
			// when its order differs, so a shared order is not shuffled twice.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the shuffle mode on the audio service's playlist if there is one.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				// The service playlist is shuffled unless hasSameOrder reports it has the order of the
				// activity playlist, which has already been shuffled above. This keeps one list from
				// being shuffled twice. With no activity playlist it is always shuffled.
				if (playlist != null ? !servicePlaylist
						.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		// update the UI indicator
		updateShuffleIndicator(shuffleMode);

		// save it to the preferences
		SharedPreferences prefs = getAudioPreferences();
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				// Saved under PLAYLIST_MODE, which loadShuffleModePref reads.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// show a toast if requested
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Update the UI to show that the shuffle mode has changed
	 * 
	 * @param shuffleMode
	 *            The new shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// set the image resource for the shuffle mode button

		final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		// SHUFFLE keeps whatever drawable the button has and only tints it with the accent; the
		// other modes set the shuffle icon in the secondary colour.
		if (null != imageButton) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// refresh the shuffle and repeat indicators from the current settings
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio193333_activity_title);
	}

	@Override
	protected final void applyColors(int controlsColor,
			int highlightColor) {

		// -1 means no controls colour was supplied, leaving the layout background and the field
		// unchanged.
		if (controlsColor != -1) {
			this.controlsColor = controlsColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != musicControlsLayout) {
				musicControlsLayout.setBackgroundColor(
						this.controlsColor);
			}
		}
		// The highlight colour, -1 included, is passed on; applyThemeColors handles -1 by deriving
		// the accent from the toolbar theme.
		this.applyThemeColors(highlightColor);
	}

	/**
	 * Apply the current theme colors to the activity components
	 *
	 */
	private void applyThemeColors(int highlightColor) {

		// no accent was passed in, base it on the toolbar theme
		if (highlightColor == -1) {
			// With no highlight colour, the accent comes from the text colour of the toolbar
			// theme; if that theme attribute does not resolve (id 0), accentColor keeps its
			// previous value.
			int secondaryThemeInt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (secondaryThemeInt != 0) {
				highlightColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, secondaryThemeInt));
				accentColor = highlightColor;
			}
		} else {
			accentColor = highlightColor;
		}

		// secondary accent is derived from the accent
		secondaryColor = accentColor;
		int secondaryThemeInt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (secondaryThemeInt != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, secondaryThemeInt),
					accentColor);
		}

		// highlight the player controls
		final ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}

		final TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(accentColor);
		}
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(accentColor);
		}

	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	private static String getEventPrefix() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Asks the static AdGate whether ads are enabled for this activity with the key "none".
		return sHelper.isEnabled(this, "none");
	}


	@Override
	public final void loadAds() {
		super.loadAds();

		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Items are added only for a valid position; each item's id is the playlist position and
		// its group id selects the action in onContextItemSelected (6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share).
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item needs isNonPhoneDevice to return true, which happens when there is
			// no telephony manager or the phone type is anything other than none.
			if (ringtoneMenuEnabled && isNonPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position is ignored, so a click with no row position does not call playTrack.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventPrefix();
		getString(R.string.Audio193333_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio193333");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up controls and the list, restores dialog and refresh state from the bundle, then
		// either starts a manager load for an expandable playlist or builds the playlist from
		// resource arrays.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio193333_activity_title);

		// inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls are inflated into the stub; if inflation yields nothing the stub is
		// hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks let the buttons be found once and reused by updatePlayPauseButtons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list is given fixed size so adapter changes do not trigger a resize of the view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// restore the track info state
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				// A fetch that was running at save time also counts as restoring track info, even
				// if the dialog was not yet showing.
				restoringTrackInfo = true;
			}
			trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is put back on screen at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The saved value wins over the intent extra; because it is reset to -1 after playing,
			// a rotation does not replay the track the intent asked for.
			autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1));
			intent.getBooleanExtra("fromNotification", false);
		}
		needsInitialPlay = false;

		// When the manager is neither loading nor expanding, the playlist is prepared here;
		// otherwise the manager's broadcast delivers it later.
		if (!Audio193333_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio193333_track_types,
					R.array.Audio193333_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is one day normally and 0 when track info is showing or being
				// restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// build the playlist from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.name = "Audio193333/playlist_58";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Audio193333_track_files,
						R.array.Audio193333_track_titles,
						R.array.Audio193333_track_descriptions,
						R.array.Audio193333_track_types);
				// The resource-built playlist takes the stored shuffle and repeat modes and the
				// class name as its id.
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				updateRecyclerView();
			}
		} else {
			// On a fresh start during a manager job the expandable flag is recomputed; after
			// rotation the values restored from the bundle stay.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio193333_track_types,
						R.array.Audio193333_track_files);
			}
			// A running expansion shows refresh progress, deferred until the menu exists if need
			// be.
			if (Audio193333_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
		// do nothing
	}

	@Override
	public void onBackPressed() {
		// single press of back is the same as the regular back behavior
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int groupId = item.getGroupId();
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent promptInstall = null;
		AudioItem selectedItem;
		switch (groupId) {
		case 1:
			// set ringtone menu item
			if (ringtoneMenuEnabled) {
				// Without write-settings access, requestWriteSettingsPermission opens the system
				// screen first and onActivityResult continues with the storage step.
				if (canWriteSettings()) {
					requestStoragePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			// set notification sound menu item
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:
			// set alarm sound menu item
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 4:
			// share menu item
			if (shareMenuEnabled) {
				if (playlist != null) {
					selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String nowPlayingText = buildNowPlayingText(selectedItem);
						// An item with neither title nor uri gives empty text, so the fallback
						// uses the label for lastTrackIndex.
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to,
									TrackLabels.getLabel(this, lastTrackIndex));
						}
						final Intent sendIntent = new Intent(
								Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						promptInstall = sendIntent;
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (promptInstall != null) {
					startActivity(promptInstall);
				}
			}
			break;
		case 6:
			// track info menu item
			if (playlist != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					gettingTrackInfoItem = selectedItem;
					// Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
					// gettingTrackInfoItem.
					showDialog(3);
				}
			}
			break;
		case 11:
			// download menu item
			if (playlist != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isDownloadable()
						&& !selectedItem.type.isLiveStream()) {
					// create intent for when download is complete
					final int callbackRequestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent(
							"com.solsarix.bible.luther.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
							position);
					playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra(
							"com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
							Audio193333_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
					}
					Intent loadPlaylistIntent = Audio193333_PlaylistManager
							.createLoadIntent(this, "Audio193333_playlist.json");
					playIntent.putExtra(
							"com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
									loadPlaylistIntent, 0));
					// Flags are 0, so an existing pending intent with the same request code and
					// matching intent is reused unchanged.
					PendingIntent cacheCompleteIntent = PendingIntent.getService(
							this, callbackRequestCode, playIntent, 0);
					if (cacheCompleteIntent != null) {
						// A bound cache service is called directly; otherwise the DOWNLOAD intent
						// with AUTOPLAY true carries the completion intent to the service.
						if (cacheService != null) {
							cacheService.download(selectedItem.uri,
									false, true, cacheCompleteIntent);
						} else {
							final Intent downloadIntent = new Intent(
									"com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.solsarix.bible.luther.extra.FROM_URI",
									selectedItem.uri);
							downloadIntent.putExtra(
									"com.solsarix.bible.luther.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"com.solsarix.bible.luther.extra.AUTOPLAY_INTENT",
									cacheCompleteIntent);
							startService(downloadIntent);
						}
						getEventPrefix();
						getString(R.string.Audio193333_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio193333");
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// queue menu item
			if (playlist != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isDownloadable()
						&& !selectedItem.type.isLiveStream()) {
					// Queuing downloads without auto play; the fallback intent sets AUTOPLAY false
					// and passes no completion intent.
					if (cacheService != null) {
						cacheService.startDownload(selectedItem.uri);
					} else {
						final Intent queueIntent = new Intent(
								"com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						queueIntent.putExtra(
								"com.solsarix.bible.luther.extra.FROM_URI",
								selectedItem.uri);
						queueIntent.putExtra(
								"com.solsarix.bible.luther.extra.AUTOPLAY", false);
						startService(queueIntent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs a bound cache service; there is no intent fallback here.
			if (playlist != null && cacheService != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			// play menu items
			playTrack(position);
			getEventPrefix();
			getString(R.string.Audio193333_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio193333");
			break;
		case 16:
			// pause menu item
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
			break;
		case 17:
			// stop audio menu item
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		case 18:
			// reset the position
			if (audioService != null && playlist != null) {
				boolean updateView = false;
				// For the current track the player seeks to 0 and the stored progress is cleared;
				// for any other track only the stored progress is cleared, and only if the cache
				// service is bound.
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
					}
					updateView = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getItemUri(position), 0);
					updateView = true;
				}
				// The whole list is refreshed because the row's progress display depends on the
				// cache state.
				if (updateView) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// delete the cached file
			if (playlist != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					// A bound cache deletes directly; otherwise a DELETE intent is started with
					// the item uri.
					if (cacheService != null) {
						cacheService.deleteItem(selectedItem.uri);
					} else {
						final Intent deleteIntent = new Intent(
								"com.solsarix.bible.luther.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra(
								"com.solsarix.bible.luther.extra.FROM_URI",
								selectedItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		ProgressDialog pDialog = null;
		switch (id) {
		case 2:
			// construct the shell for the track info dialog
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			// Both OK and cancel clear showingTrackInfo, so a rotation afterwards does not reopen
			// the dialog.
			dialog = new AlertDialog.Builder(this)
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
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			// construct the progress dialog shown while getting track info
			pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling only tears down when a fetch is running; removeDialog discards
					// the dialog so the next showDialog(3) builds it again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// if the track info dialog is open, fill in its information
		if (id == 2) {

			// Fills dialog 2 from the prepared strings; an empty or null artist, album, year,
			// shoutcast or description hides that section's heading, line and text.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				String titleString = null;
				if (titleTextView != null) {
					// A null or empty title shows the track_has_no_title string instead.
					titleString = trackTitleInfo != null
							&& trackTitleInfo.length() > 0 ? trackTitleInfo
							: getString(R.string.track_has_no_title);
					titleTextView.setText(titleString);
				}

				// deal with the artist info being potentially empty
				View artistHeaderView = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				} else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}

				// deal with the album info being potentially empty
				View albumHeaderView = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}

				} else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}

				// deal with the year info being potentially empty
				View yearHeaderView = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {

					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}

				} else {

					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}

				// deal with the shoutcast info being potentially empty
				View shoutcastHeaderView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null
						|| trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}

				// deal with the description being potentially empty
				View descriptionHeaderView = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView
						.findViewById(R.id.description_line);
				TextView DescriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() <= 0) {

					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (DescriptionTextView != null) {
						DescriptionTextView.setVisibility(View.GONE);
					}

				} else {

					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (DescriptionTextView != null) {
						DescriptionTextView.setText(trackInfoDescription);
						DescriptionTextView.setVisibility(View.VISIBLE);

						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout, when the
							// ScrollView has content to scroll.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				}
			}

		} else

		/* Get Track Info dialog */

		if (id == 3) {
			// Each time dialog 3 is shown, a fetch starts for gettingTrackInfoItem: stream info
			// for live streams, asset or file metadata otherwise.
			AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// live stream
					if (isNewHtml(item.uri)) {
						// start an info fetch task
						gettingTrackInfoItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(
								this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
					// local file
					gettingTrackInfoItem = item;
					FileInfoCallback callback = new FileInfoCallback(this, item);
					// Asset items are read through an AssetFileDescriptor; others are passed to
					// FileInfoTask by uri.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						AssetFileDescriptor afd = null;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is folder/file, for example folder "a" and file
							// "b.mp3" give "a/b.mp3". An empty or null folder uses the file name
							// alone, as does a playlist that is not loaded yet.
							String path = folder != null && !"".equals(folder)
									? folder + "/" + fileName : fileName;
							afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new FileInfoFailedRunnable(this,
										item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item, a toast is posted and the progress dialog removed.
				if (handler != null) {
					handler.post(new NoAudioItemRunnable(this));
				}
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Displays track information in the track info dialog
	 * 
	 * @param item
	 *            new track info is for item
	 * @param metadata
	 *            new track info from this metadata
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		// Clears the fetch state at once, then posts the dialog work to the handler so the swap
		// from progress dialog to info dialog runs on the handler's thread.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					// Remove the progress "getting info" dialog, if any
					removeDialog(3);
					fillTrackInfo(item, metadata);
					// A freshly fetched dialog opens at the top rather than at a saved scroll.
					trackInfoScrollY = 0;

					// launch the track info dialog
					showingTrackInfo = true;
					showDialog(2);

					// Logged as valid unless the uri equals lastBadHtml or is null.
					String result = isNewHtml(item.uri) ? "Valid 7.html"
							: "Invalid 7.html";

					Analytics.logDetail("Audio", "Show Track Info", result);
				}
			});
		}

	}

	/**
	 * Ends a track info request: the fetch is finished, so there is nothing left to cancel or
	 * restore.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * The info dialog opens at its top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// build the strings shown in the track info dialog
	private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
		// Builds the title and shoutcast text from stream metadata and clears artist, album and
		// year; metadata equal to TrackMetadata2.empty() by reference counts as none.
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			// we have metadata
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio" with song title "Song" gives "Radio", two line
			// separators, then "Song"; an empty song title leaves just "Radio".
			trackTitleInfo = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			// no metadata available, display the basic info we have
			trackTitleInfo = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	boolean isNewHtml(String html) {
		// False for null and for the url that last failed, so only those skip a new fetch.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate a menu layout.  This adds the items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With the share action enabled the item is always shown with the share icon; otherwise it
		// is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; any progress requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void startRefreshProgress() {
		boolean postProgress = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			postProgress = true;
		}
		startProgressWhenReady = postProgress;
	}

	/**
	 * Collapses the refresh view and cancels any deferred start.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// handled stays false for the shuffle items and for repeat items without a playlist, so
		// the superclass also sees those selections.
		int itemId = item.getItemId();
		boolean handled;

		switch (itemId) {

		// Set the shuffle mode on or off
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		// Set the repeat mode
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
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		// Stop playing
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;

		// Share the current "now playing" text--the name of the current track
		case R.id.share:

			// Get the now playing string to share
			String nowPlayingText = "";
			// A prepared service supplies the now playing text, unless empty or equal to no_track,
			// followed by the current item's uri when it is shareable.
			if (audioService != null && audioService.isPrepared()) {
				// Get now playing text from the service
				String serviceNowPlayingText = audioService.getNowPlayingText();

				if (serviceNowPlayingText != null
						&& serviceNowPlayingText.length() > 0
						&& !serviceNowPlayingText
								.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to,
							serviceNowPlayingText);

				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// get now playing from the current playlist item
				final AudioItem selectedItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(selectedItem);
			}
			// Empty share text falls back to the label for lastTrackIndex.
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						TrackLabels.getLabel(this, lastTrackIndex));
			}
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(sendIntent);
			handled = true;
			break;

		case R.id.goto_current_track:

			// There was no "now playing"
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// save the list position before we clear the playlist
			saveListPosition();
			expandPlaylist();

			getEventPrefix();
			getString(R.string.Audio193333_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio193333");
			Analytics.logDetail("Audio", "Refresh", null);
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the sub-menu entries matching the stored shuffle and repeat modes; any mode other
		// than SEQUENTIAL checks shuffle on, and repeat defaults to off.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleMenuItem) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (null != shuffleMenu) {

				// figure out which menu item to set as checked
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				int modeItemId = R.id.shuffle_mode_off;
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeItemId = R.id.shuffle_mode_off;
				} else {
					modeItemId = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleMenu.findItem(modeItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				// figure out which menu item to set as checked
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int modeItemId = R.id.repeat_mode_off;
				switch (currentRepeatMode) {
				case ONE_TRACK:
					modeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = repeatMenu.findItem(modeItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// bookmark the current items scroll position
	private void saveListPosition() {
		// Stores the first fully visible row (-1, meaning none, becomes 0) with the playlist's
		// player state and current index in the activity's private preferences.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", listIndex);
					if (null != playlist) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	private void restoreListPosition() {
		// Scrolls to the saved row, or row 0 when none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent starts,
	 * so the manager can find it.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent(
				"com.solsarix.bible.luther.Audio193333.PlaylistManager.action.SAVE", null, this,
				Audio193333_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
				"Audio193333_playlist.json");
		Audio193333_PlaylistManager.setLoadedPlaylist(playlist);
		startService(savePlaylistIntent);

	}

	/**
	 * Asks the manager to load the saved JSON file; maxAge passes along how old a saved file may
	 * be.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylistIntent = new Intent(
				"com.solsarix.bible.luther.Audio193333.PlaylistManager.action.LOAD", null, this,
				Audio193333_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
				"Audio193333_playlist.json");
		loadPlaylistIntent.putExtra(
				"com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	/**
	 * Hands the manager an empty playlist carrying the name, id and stored modes, plus the
	 * resource array ids to fill it from; the manager is asked to save after expanding, and
	 * refresh progress starts.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent(
				"com.solsarix.bible.luther.Audio193333.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio193333_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		builder.name = "Audio193333/playlist_58";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio193333_PlaylistManager.setLoadedPlaylist(builder.build());
		expandPlaylistIntent.putExtra(
				"com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio193333_track_files);
		expandPlaylistIntent.putExtra(
				"com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio193333_track_titles);
		expandPlaylistIntent
				.putExtra(
						"com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio193333_track_descriptions);
		expandPlaylistIntent.putExtra(
				"com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio193333_track_types);
		expandPlaylistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME",
				"Audio193333_playlist.json");
		expandPlaylistIntent.putExtra(
				"com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, restores the scroll,
	 * then handles a pending auto play or initial play.
	 */
	private void updateRecyclerView() {
		// if there is no recycler view, just return.
		if (recyclerView == null) {
			return;
		}

		// update the playlist on the recyclerview view adapter if there is one
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio193333));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			// check to see if we should autoplay the selected file
			if (autoPlayTrack >= 0) {
				// As in onServiceConnected, this plays when the service is stopped or is paused on
				// another playlist.
				boolean playlistMatches = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !playlistMatches) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!needsInitialPlay) {
				// With neither an auto play track nor an initial play pending, nothing more
				// happens.
				return;
			} else {
				boolean playlistMatches = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !playlistMatches) {
					playTrack(0);
				}
			}
			needsInitialPlay = false;
		}

	}

	private SharedPreferences getAudioPreferences() {
		// One preferences file shared by name, so shuffle and repeat modes carry across every
		// activity that opens it.
		return getSharedPreferences("com.solsarix.bible.luther.AudioActivity",
				Context.MODE_PRIVATE);
	}

	// return the saved repeat mode from preferences or the default if we
	// haven't saved one
	private Playlist.RepeatMode getRepeatMode() {
		// The stored mode is used whenever preferences exist, OFF by default; the playlist,
		// service and OFF fallbacks apply only when no preferences object is returned.
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.repeatMode;
			} else if (null != audioService) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// load the saved repeat mode from the preferences
	// return null if there are no preferences.
	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getAudioPreferences();
		// An unrecognised stored name makes valueOf throw IllegalArgumentException.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	// load the saved shufflemode from the preferences
	// return null if there are no preferences.
	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getAudioPreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	

	@Override
	protected void onRestart() {
		// For expandable playlists, coming back re-expands if the manager's status is EXPANDED, or
		// reloads a saved file up to a day old if it is SAVED; other statuses do nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio193333_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private boolean isNonPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when no telephony manager is available or the phone type is anything but
		// none; for example a device reporting PHONE_TYPE_NONE returns false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);

	}

	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the ringtone, notification and alarm types are accepted; any other value
			// throws.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Set the selected audio track as a system sound (ringtone, alarm,
	 * notification) determined by the sound type
	 * 
	 * @param position
	 *            index of playlist item in the track list to use
	 * @param soundType
	 *            One of the constants from Ringtone Manager
	 */
	private void setTrackAsSound(int position, int soundType) {

		// Checks in order for mounted external storage, a playlist, a valid item, a non-stream
		// item and, for ringtones, isNonPhoneDevice, with a toast for each failure; otherwise
		// SetRingtoneService does the work in the background.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = (playlist.isValidIndex(position)) ? playlist
						.getItem(position) : null;
				if (selectedItem != null) {

					if (selectedItem.type.isLiveStream()) {
						// can't set a ringtone that is a live stream
						String failedToSetPattern = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, failedToSetPattern,
								Toast.LENGTH_LONG).show();
					} else if (!isNonPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {

						// set the single item ringtone we want to set
						Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent
								.putExtra(
										"com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);

						// set the ringtone type
						setRingtoneIntent.putExtra(
								"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE",
								soundType);

						// start the service to set the ringtone in the background
						startService(setRingtoneIntent);
					}

				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else {
			String failedToSetPattern = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, failedToSetPattern,
					Toast.LENGTH_LONG).show();

		}
	}

	// start playing the given track of the playlist
	private void playTrack(int position) {
		// The index moves even when nothing plays; playing needs a connected service and an item
		// from the adapter at that position.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the play intent and the UI update
			// waits for onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	/**
	 * Handles click events for the music control buttons
	 * 
	 * @param v
	 *            the clicked view
	 */
	@Override
	public void onClick(View v) {
		// Dispatches by view id; a null view does nothing.
		if (v == null) {
		} else {
			final int id = v.getId();
			Intent intent;
			if (id == R.id.play) {
				// setup a new intent to play the track
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Play resumes the playlist's current index, or 0 with no playlist, and pushes
					// the activity playlist to the service first.
					intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventPrefix();
					getString(R.string.Audio193333_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio193333");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}

			else if (id == R.id.prev) {
				// With the service on this playlist, prev is sent to the service; otherwise only
				// the local index moves and the list redraws.
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				// skip to next song
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (null != playlist) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new
				// mode.
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {

				// Toggle repeat modes: off, single, all
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (currentRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}

			}
		}
	}

	/**
	 * Build text of what is playing: the title followed by the artist, album
	 * and year in parentheses, and the address for remote items.
	 * @param audioItem the item to describe
	 * @return the "listening to" text
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// Example: title "Song", no artist, album "Best", year "2001" gives "Song (Best, 2001)"; a
		// shareable item adds a space and its uri, and the whole is wrapped in listening_to.
		String nowPlayingText = "";

		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artistText = audioItem.artist;
				String albumText = audioItem.album;
				String yearText = audioItem.year;

				// if there is something in any of the metadata strings, tack them onto the item title
				boolean hasArtist = artistText != null && artistText.length() > 0;
				boolean hasAlbum = albumText != null && albumText.length() > 0;
				boolean hasYear = yearText != null && yearText.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += artistText;
						if (hasAlbum) {
							itemTitle += ", " + albumText;
						}
						if (hasYear) {
							itemTitle += ", " + yearText;
						}
					} else if (hasAlbum) {
						itemTitle += albumText;
						if (hasYear) {
							itemTitle += ", " + yearText;
						}
					} else if (hasYear) {
						itemTitle += yearText;
					}

					itemTitle += ")";

				}
				if (audioItem.hasShareableUrl()) {
					nowPlayingText = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle)
							+ audioItem.uri;
				} else {
					nowPlayingText = itemTitle;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				// With no title the uri stands in. With neither, the result is
				// empty text, not wrapped.
				nowPlayingText = audioItem.uri;
			}
		}

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to,
				nowPlayingText) : nowPlayingText;

	}
	

	private void showToast(String text) {
		// Null or empty text shows no toast; otherwise the single shared toast is created once and
		// reused.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}

	}

	/**
	 * The text is also kept in statusText, which onSaveInstanceState stores and the receivers
	 * compare against no_track.
	 */
	private void setTrackTitle(String trackTitle) {

		// save the title so it can be restored
		this.statusText = trackTitle;

		// set the text on the UI
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// if we are showing the player controls for a different playlist than
		// is currently playing, the play button should show
		if (isPlaying) {
			// A playing service only shows the pause button when it plays this activity's
			// playlist; otherwise the play button shows.
			isPlaying = isPlaylistActive();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				// hide the play button and show the pause button
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// The activity controls are only active if the audio service is running and the playlist it is playing matches the playlist for this activity.
	private boolean isPlaylistActive() {
		boolean activeState = false;
		if (audioService != null && playlist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			activeState = playlist.isSamePlaylist(servicePlaylist);
		}
		return activeState;
	}

	// does the cache hold a file with this name?
	private boolean cacheFileExists(String fileName) {
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives for it.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	// bring the loaded playlist in line with the playlist of the audio service
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		// Gives the loaded playlist the service's current track and player state, then makes it
		// the service's playlist; if the service playlist differs from both the activity's and the
		// loaded one, it returns without changes.
		if (audioService != null && loadedPlaylist != null) {
			Playlist syncedPlaylist = audioService.getPlaylist();
			if (syncedPlaylist != null) {
				Playlist.prepare();
				if (!syncedPlaylist.isIdentical(playlist)) {
					if (!syncedPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// set new playlist position to match the service playlist
					int syncedPosition = syncedPlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the service's current
					// item; otherwise the item is looked up in the loaded list by identity and
					// then by uri, and -1 leaves the index unchanged.
					if (syncedPosition == -1
							|| !AudioItem.areSame(syncedPlaylist.getItem(syncedPosition),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							syncedPosition = loadedPlaylist.indexOf(currentItem);
							if (syncedPosition == -1) {
								// try getting the item by its uri
								syncedPosition = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							syncedPosition = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(syncedPosition)) {
						loadedPlaylist.setCurrentIndex(syncedPosition);
					}
				}
				// copy over the player state
				loadedPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service has no playlist, so the loaded one is handed over in
			// that case too.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Looks up the seek bar each time; with the service on this playlist it shows position,
	 * duration and title and starts the progress updates, otherwise it resets every control to
	 * idle.
	 */
	private void updatePlayerUi() {
		// show the indicators for the audio we are playing
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);

				// if there is a track playing, show its duration information
				if (audioService.isPrepared()) {

					// set the player state up to show the audio we are playing
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached yet or the current status
					// is empty or no_track, so a streamed title is not overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTime = "0:00";
					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
					}

					setCurrentTimeText(currentTime);

					String totalTime = "0:00";
					int totalDuration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					if (totalDuration != -1) {
						totalTime = TimeFormatter.format(totalDuration);
					}

					setTotalTimeText(totalTime);

					// update the view every second while we are playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {

					// nothing in progress--show no progress
					seekBar.setProgress(0);
				}

				// setup the seekbar to echo position changes
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags act; seeking happens only when this playlist is active,
						// while the time text follows the drag whenever the service is known.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter
										.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// set the play or pause button based on whether the audio
				// service is playing or not.
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);

			} else {
				// we are not currently playing anything, set the controls to
				// their initial state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();

				// turn off all the play buttons in the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	// reset the seek bar and current time to the start
	private void resetSeekBar() {
		// Sets the seek bar and the time text back to the start without touching the service.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Section - Blink timer for media player
	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetTimeBlink() {
		// Blinking stops only when the time view has been looked up; the view is then left
		// visible.
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// end sections blink seekbar

	private void requestStoragePermission(int requestCode, int position) {

		// The pending request and track are kept so the permission result can finish the job. The
		// request code is the menu group (1 to 3) that onRequestPermissionsResult maps back to a
		// sound type; with permission already granted the sound is set at once.
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// if we have already requested and were denied, show a rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog uses this handler for both buttons, so which decides:
						// only the positive button goes on to the system request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(
											Audio193333.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;

						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}

					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};

				// Show an explanation to the user *asynchronously*

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, okHandler, cancelHandler);

			} else {
				// Without a rationale to show, the system request is made directly.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingPermissionRequest);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			case 1:
				setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// An empty grantResults means the request was cancelled; the pending request and track are
		// cleared for every code at the end.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionTrack,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionTrack,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionTrack,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private boolean canWriteSettings() {

		// Before Android M the write-settings check always passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}

	}

	/**
	 * Records the pending request, then offers to open the system screen for write-settings
	 * access; its result returns with request code 50 to onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {

		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;

		DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// open the system screen for the write settings permission
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;

				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				}

			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};

		// Show an explanation to the user *asynchronously*

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, okHandler, cancelHandler);
	}

	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener okClickedHandler,
			final DialogInterface.OnCancelListener okCanceledHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		// The same click handler serves both buttons; cancelling the dialog runs the separate
		// cancel handler.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickedHandler)
				.setNegativeButton(android.R.string.cancel, okClickedHandler)
				.setOnCancelListener(okCanceledHandler);
		builder.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, the storage step continues with the saved request and track
		// if access is now allowed; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1
						&& pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionRequest,
							pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get the player type to use
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped when already bound or requested, so repeated starts do not bind
		// twice.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.solsarix.bible.luther.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
			// The cache service is bound beside it, so downloads and deletions go to it directly.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.solsarix.bible.luther.broadcast.STATE_CHANGED");
			audioServiceFilter
					.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter
					.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.solsarix.bible.luther.Audio193333.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("com.solsarix.bible.luther.Audio193333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("com.solsarix.bible.luther.Audio193333.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("com.solsarix.bible.luther.Audio193333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193333.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerFilter);
			}
		}
		updatePlayerUi();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("AutoPlayTrack", autoPlayTrack);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// save the current dialog scroll position
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitleInfo);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// save state for async actions in progress
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Synchronizes the cache state of the playlist items with the audio
	 * service and the files in the cache.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before execute, since doInBackground reads every value through it.
		 */
		Audio193333 owner;

		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist ownerPlaylist = owner.playlist;
			boolean updateView = false;
			if (ownerPlaylist != null && owner.cacheService != null) {
				// With the cache disabled, fileExists is always false, so downloaded items are
				// marked not downloaded and DOWNLOADED states drop to NONE.
				final boolean useCache = CachePreferences.isCacheEnabled();
				final boolean enableQueing = CachePreferences.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					final boolean playlistMatches = owner.playlist.isSamePlaylist(owner.audioService
							.getPlaylist());
					AudioItem currentItem = null;
					// When the service plays another playlist, currentItem is AudioItem.empty()
					// and the marking below is skipped because playlistMatches is false.
					if (playlistMatches) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentSelected = item.isSameAs(currentItem);
							if (owner.cacheService.hasItem(uri)) {
								// see if we have the file still in the cache

								CacheItem cacheItem = owner.cacheService
										.getItem(uri);
								// A downloaded flag whose file is gone is cleared; a DOWNLOADED
								// state without the flag either gains the flag or drops to NONE,
								// depending on whether the file exists.
								if (cacheItem.downloaded) {
									boolean fileExists = useCache
											&& owner.cacheFileExists(cacheItem.fileName);
									if (!fileExists) {
										// file has been deleted, remove any
										// reference to it in cache
										owner.cacheService.setItemDownloaded(uri, false);
										updateView = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									boolean fileExists = useCache
											&& owner.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										owner.cacheService.setItemDownloaded(uri, true);
									} else {
										owner.cacheService.setItemState(uri,
												CacheItem.CacheState.NONE);
									}
									updateView = true;
								}

								// check to see if the file was supposed to
								// be queued for download
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only with auto download enabled
								// and only if downloadable and not live.
								if (enableQueing
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.cacheService.startDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playlistMatches || !isCurrentSelected)) {
									owner.cacheService.setItemState(uri,
											CacheItem.CacheState.STOPPED);
									updateView = true;
								}
							}
							// mark the item the audio service is working on
							if (playlistMatches && isCurrentSelected) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemState(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setItemState(uri,
												CacheItem.CacheState.PLAYING);
									}
									updateView = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemState(uri,
											CacheItem.CacheState.PAUSED);
									updateView = true;
								}
							}
						}

					}
				} else {
					// there was no audio service
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.hasItem(uri)) {
								// see if we have the file still in the cache

								CacheItem cacheItem = owner.cacheService
										.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = useCache
											&& owner.cacheFileExists(cacheItem.fileName);
									if (!fileExists) {
										// file has been deleted, remove any
										// reference to it in cache
										owner.cacheService.setItemDownloaded(uri, false);
										updateView = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									boolean fileExists = useCache
											&& owner.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										owner.cacheService.setItemDownloaded(uri, true);
									} else {
										owner.cacheService.setItemState(uri,
												CacheItem.CacheState.NONE);
									}
									updateView = true;
								}
							}
						}
					}

				}
			} else if (owner.playlist != null) {
				@SuppressWarnings("unused")
				AudioCacheService service = owner.cacheService;
			}
			return updateView;

		}

		@Override
		protected final void onPostExecute(Object result) {
			// Boolean.TRUE.equals treats a null or non-Boolean result as false.
			boolean updateView = java.lang.Boolean.TRUE
					.equals(result);
			// A cancelled task leaves the list alone.
			if (!isCancelled()) {
				if (updateView && owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Handles received messages from the audio service when it alters some
	 * state
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are ignored unless the service plays this activity's playlist; each state
		 * change updates the controls and redraws the list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {

				// Get the new state
				String stateName = intent
						.getStringExtra("com.solsarix.bible.luther.extra.STATE");
				intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

				// The state travels as the enum name; valueOf throws for a name the enum lacks.
				AudioService.PlaybackState playerState = AudioService.PlaybackState
						.valueOf(stateName);
				switch (playerState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetTimeBlink();

					// On stop the title is blanked only if it shows something other than no_track.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;

				default:
					break;
				}

				// Notify the adapter that something has changed so it can
				// update its track list state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
				return;

			}

			// See if we've moved the position and update the seekbar and times
			else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentTimeText = TimeFormatter
							.format(seekPosition);
					setCurrentTimeText(currentTimeText);
				}
				return;
			}

			// See if we have a now playing text change message. This will
			// give us live streaming track titles.
			else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a real text arriving after the service stopped is
				// blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {

					// clear the text when the service is stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);

				return;
			}

			else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {

			}

			// Show the error message if there was an error
			else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {

				String errorMessage = intent
						.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");

				// A non-null error message replaces the track title.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}

			}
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

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's, a missing saved playlist triggers an expansion, and an expansion error stops the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solsarix.bible.luther.Audio193333.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Measured before the playlist is replaced: true when the service exists and has
				// no playlist or one matching the old activity playlist, so the new one is pushed
				// to it below.
				boolean wasServicePlaying = audioService != null
						&& (audioService.getPlaylist() != null ? audioService
								.getPlaylist().isSamePlaylist(playlist) : true);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio193333_PlaylistManager
						.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored modes override those saved in the loaded file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					// bind the loaded playlist to the recyclerview
					updateRecyclerView();
					updateModeIndicators();

					// store the playlist persistently now that its loaded
					savePlaylist();

					// copy the playlist back to the service
					if (wasServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();

					// restart the blink timer if the track is paused
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
				return;
			} else if ("com.solsarix.bible.luther.Audio193333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// no playlist was stored, so expand it
				expandPlaylist();
				return;
			} else if ("com.solsarix.bible.luther.Audio193333.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// update the playlist
				boolean wasServicePlaying = audioService != null
						&& (audioService.getPlaylist() != null ? audioService
								.getPlaylist().isSamePlaylist(playlist) : true);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio193333_PlaylistManager
						.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// This branch does not call savePlaylist; the expand intent asked the manager
					// to save after expanding.
					syncWithServicePlaylist(playlist);

					// bind the loaded playlist to the recyclerview
					updateRecyclerView();
					updateModeIndicators();

					// copy the playlist back to the service
					if (wasServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// update title bar as refreshed
				stopRefreshProgress();
			} else if ("com.solsarix.bible.luther.Audio193333.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.solsarix.bible.luther.Audio193333.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusId = intent
						.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
				if (statusId != null) {
					PlaylistStatus playlistManagerStatus = PlaylistStatus
							.valueOf(statusId);

					// Only ERROR_EXPANDING has an effect; other statuses are ignored.
					switch (playlistManagerStatus) {
					case ERROR_EXPANDING:

						// stop the progress on the refresh button.
						stopRefreshProgress();
						break;
					default:
						break;
					}

				}
			}
		}
	}

	@Override
	public void onDestroy() {

		// stop getting track information in the background
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// save the playlist unless it is still being saved or expanded
			if (!Audio193333_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// stop blinking; onServiceConnected starts it again if the track is paused
		resetTimeBlink();

		// unbind the audio service
		boolean bindRequested = serviceBindRequested;
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound || bindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// bookmark the list position
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Connects a StreamInfoTask to the activity: metadata goes to showTrackInfo for the item, and
	 * page errors record the url in lastBadHtml.
	 */
	static final class StreamInfoCallback
		implements MediaCallbacks.Listener
	{
		StreamInfoCallback(Audio193333 audio193333, AudioItem audioitem)
		{
			super();
			
			outer = audio193333;
			item = audioitem;
		}
		
		@Override
		public final void onMetadata(TrackMetadata2 track2)
		{
			outer.showTrackInfo(item, track2);
			return;
		}
		
		@Override
		public final void onError(String streamUrl, int code)
		{
			// The url is kept only for ERROR_NO_PAGE or ERROR_BAD_PAGE. Other codes are ignored.
			if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
			{
				outer.lastBadHtml = streamUrl;
			}
			return;
		}

		final Audio193333 outer;
		final AudioItem item;
		
	}

	/**
	 * Receives file or asset metadata, swaps the progress dialog for the info dialog and fills
	 * artist, album and year; null metadata leaves them empty.
	 */
	static final class FileInfoCallback
		implements MetadataCallback
	{
		
		FileInfoCallback(Audio193333 audio193333, AudioItem audioitem)
		{
			super();
			
			outer = audio193333;
			item = audioitem;
		}
		
		@Override
		public final void onMetadataLoaded(TrackMetadata metadata)
		{
			outer.removeDialog(3);
			outer.resetTrackInfo();
			outer.trackTitleInfo = item.title;

			// Metadata can be null
			if (metadata != null)
			{
				outer.trackInfoArtist = metadata.artist;
				outer.trackInfoAlbum = metadata.album;
				outer.trackInfoYear = metadata.year;
			}
			else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}

			outer.trackInfoShoutcast = "";

			outer.trackInfoDescription = item.description;
			outer.updateTrackInfoViews();
			outer.showingTrackInfo = true;
			outer.showDialog(2);

			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}

		final Audio193333 outer;
		final AudioItem item;
		
	}

	/**
	 * Posted when the asset cannot be opened: it shows the info dialog with only the title and
	 * description.
	 */
	static final class FileInfoFailedRunnable
		implements Runnable
	{
		FileInfoFailedRunnable(Audio193333 audio193333, AudioItem audioitem)
		{
			super();
			outer = audio193333;
			item = audioitem;
		}
		
		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.resetTrackInfo();
			outer.trackTitleInfo = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.updateTrackInfoViews();
			outer.showingTrackInfo = true;
			outer.showDialog(2);

			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}

		final Audio193333 outer;
		final AudioItem item;
		
	}

	/**
	 * Posted when dialog 3 opens with no item: it removes the progress dialog and shows a toast.
	 */
	static final class NoAudioItemRunnable
		implements Runnable
	{
		NoAudioItemRunnable(Audio193333 audio193333)
		{
			super();
			outer = audio193333;
		}
		
		@Override
		public final void run()
		{
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audio193333 outer;
		
	}
}
