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

public class Audio193261 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	// Constants.
	static final String PLAYLIST_PATH = "Audio193261/playlist_25";
	/**
	 * Once the cache service connects, this file is merged into the shared "audio_cache.dat" file
	 * and deleted.
	 */
	static final String CACHE_FILENAME = "Audio193261_cache.dat";

	// Dialog ids.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog, onCreateDialog and onPrepareDialog. The two must differ.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups.
	private static final int GROUP_SET_RINGTONE = 1;
	/**
	 * A context menu item's group selects the action in onContextItemSelected, and its item id
	 * carries the track index. These values must stay distinct.
	 */
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE_TRACK = 4;
	private static final int GROUP_SHOW_TRACK_INFO = 6;
	private static final int GROUP_CACHE_AND_PLAY_TRACK = 11;
	private static final int GROUP_CACHE_TRACK = 12;
	private static final int GROUP_REMOVE_CACHED_TRACK = 13;
	private static final int GROUP_PLAY_AUDIO_ITEM = 14;
	private static final int GROUP_PLAY_SHOUTCAST_ITEM = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_RESET_TRACK = 18;
	private static final int GROUP_DELETE_CACHED_TRACK = 19;

	// Permission request codes.
	private static final int SET_RINGTONE_REQUEST_CODE = 1;
	/**
	 * Passed through requestPermissions and kept in pendingRequestCode. onRequestPermissionsResult
	 * and requestStoragePermission map each code to a RingtoneManager type.
	 */
	private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
	private static final int SET_ALARM_REQUEST_CODE = 3;
	/**
	 * Request code for startActivityForResult, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Members.
	// Ads.
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares the same ad decision.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	// Background color.
	private int backgroundColor;

	// Status text.
	private String statusText;

	// Audio service.
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	// Cache service.
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	// Setting ringtone.
	private SetRingtoneReceiver setRingtoneReceiver;

	// Local broadcast receivers.
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Cache sync task.
	private CacheSyncTask cacheSyncTask;

	// Track info dialog.
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Source whose status page gave no metadata last time. The track info callback writes it and
	 * the main thread reads it. It survives recreation through the saved state.
	 */
	volatile String lastBad7Html;

	// Playlist.
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is started. onCreate always clears it, so autoplay from an intent comes
	 * only through autoPlayIndex.
	 */
	private boolean autoPlayPending;

	// Activity state.
	private boolean retainedInstance;

	// List.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh.
	private MenuItem refreshMenuItem;
	private boolean progressStarted;
	/**
	 * Whether the refresh item stays in the options menu. It is true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * Kept in the saved state so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private PendingTask serviceReceiverRef;

	// Controls.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Selected index of the long clicked track for the context menu.
	int selectedIndex = -1;

	// Permission request state.
	private int pendingRequestCode = -1;
	/**
	 * Holds the track index, not a RingtoneManager type. Callers pass the context menu item id
	 * here, and it is later given to setAsRingtone as the item index. A value of -1 in both
	 * pending fields means no request is waiting. The two fields are set and cleared together.
	 */
	private int pendingRingtoneType = -1;

	// Stream type.
	private PlayerType streamType = PlayerType.STREAM;

	// Toast.
	private Toast toast = null;

	// Theme colors.
	private int primaryColor = -536870913;
	/**
	 * applyThemeColor, called from onCreate, always overwrites accentColor. It overwrites
	 * primaryColor only when a track color or a toolbar theme is available.
	 */
	private int accentColor = -536870913;

	// Behavior control.
	private boolean serviceBound = false;
	/**
	 * Set before bindService and cleared only together with serviceBound, so onStart does not bind
	 * again while a connection is still pending.
	 */
	private boolean serviceBinding = false;

	// Context menu control.
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	// Share menu control.
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;

	// Misc.
	private boolean progressVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Stays -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Index of a track to start, read from the "AutoPlayTrack" intent extra. A value of -1 means
	 * none. It is used once, by whichever of onServiceConnected or refreshAdapter first has both a
	 * playlist and a connected service, and is then reset to -1.
	 */
	private int autoPlayIndex = -1;

	// Handle audio service connection.
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// The binder holds a reference to the service. The result is checked for null below before
		// it is used.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			// Remember we have connected the audio service.
			serviceBound = true;

			// Update the activity.
			updateControls();

			// Blink the current time while paused.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Attach our playlist instance to the audio service if we are not already using it.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// An empty service playlist counts as none. If the service has a non-empty
				// playlist with other contents, nothing is attached and the service keeps playing
				// that playlist.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// Sharing the service's instance keeps the current index, state and shuffle
					// order the same on both sides.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// Replace our instance with the service instance since they have the
						// same contents.
						playlist = audioServicePlaylist;

						// Reset.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Update adapter instance.
						PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					// Attach our playlist instance to the audio service.
					audioService.setPlaylist(playlist);

					// Reset.
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Autoplay runs here when the playlist was ready before the service connected.
				if (autoPlayIndex >= 0) {
					// Play selected track.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Play.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update shuffle and repeat modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Forget we have disconnected the audio service.
			serviceBound = false;
		}
	};

	// Handle cache service connection.
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// The shared cache file is selected before this activity's own file is merged into it and
		// deleted.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			// Remember we have connected the cache service.
			cacheBound = true;

			// Select cache file.
			audioCacheService.selectCacheFile("audio_cache.dat");

			// Merge this activity's cache file.
			audioCacheService.mergeAndDelete(Audio193261.CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Forget we have disconnected the cache service.
			cacheBound = false;
			serviceReceiverRef = null;
		}
	};

	// Blinks the current time while paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		// Each tick flips the current time between visible and invisible. hideProgress makes it
		// visible again but does not reset the flag, so the next blink can start in either phase.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});

	// Progress updater.
	private Runnable progressUpdater = new Runnable() {

		// Posts itself again every second only while the service is playing, so it ends on its own
		// after a pause or stop.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Update progress bar.
					final int currentTime = audioService.getCurrentPosition();
					// A position of -1 means unknown. The seek bar clamps it to 0 and the label
					// shows 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}

					// Update again later if still playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Before onCreateOptionsMenu has run there is no menu item. progressStarted remembers the
	 * request, and the menu shows the progress once it is built.
	 */
	private void showRefresh() {
		// Show refresh progress, or remember to show it once the menu item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		}
		else {
			progressStarted = true;
		}
	}

	private void hideRefresh() {
		// Hide refresh progress.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop forgets it. The controls are live
	 * only while the service plays a playlist with the same contents as this one. Otherwise
	 * everything is reset to its empty state.
	 */
	private void updateControls() {
		// Get the seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingThisPlaylist()) {
			// Enable the controls.
			seekBar.setEnabled(true);

			// Set current position and total time.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				// Update the current track info.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Current time.
				final int currentTime = audioService.getCurrentPosition();
				String currentTimeText = "0:00";

				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					currentTimeText = TimeFormatter.format(currentTime);
				}
				else {
					seekBar.setProgress(0);
				}

				setCurrentTimeText(currentTimeText);

				// Total Time.
				final int totalTime = audioService.getDuration();
				String totalTimeText = "0:00";

				if (totalTime != -1) {
					totalTimeText = TimeFormatter.format(totalTime);
				}

				setTotalTimeText(totalTimeText);

				// If audio is currently being played update the seek time periodically.
				if (audioService.isPlaying()) {
					// Update seek position every second.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Listen for changes so we can set the audio seek position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// setProgress from code also calls this method. The fromUser check keeps these
				// progress updates from seeking the player.
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only do anything if it is from the user.
					if (fromUser && audioService != null) {
						// If the service is playing this playlist then set the seek position now.
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}

						// Update the current time text.
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
					// Not used.
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
					// Not used.
				}
			});

			setPlayButtonsVisible(audioService.isPlaying());
		}
		else {
			// Disable the controls.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			setPlayButtonsVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			// Stop blinking the current time.
			hideProgress();

			// Update list and remove any highlighting.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist travels through a static field, not the intent, so it must be set before the
	 * service is started.
	 */
	private void savePlaylist() {
		// Ask the playlist service to save the playlist.
		Intent playlistIntent = new Intent("com.solsarix.bible.luther.Audio193261.PlaylistManager.action.SAVE", null, this, Audio193261_PlaylistManager.class);
		playlistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193261_playlist.json");

		// Save the current playlist in a static variable so the service can use it.
		Audio193261_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the playlist service to save the playlist.
		startService(playlistIntent);
	}

	// Stop blinking and show the current time.
	private void hideProgress() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text. For example, title "Psalm 23", year "1912", artist "Choir" and no
	 * album give "Psalm 23 (1912, Choir)", which is then placed in the listening_to string.
	 * Shoutcast items also get their source appended after a space. Without a title, the source is
	 * used alone, with no metadata or Shoutcast suffix. A null item gives empty
	 * text, unwrapped.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			// Get the track title.
			text = item.title;
			if (text == null || text.length() <= 0) {
				text = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			}
			else {
				// See if we have at least one metadata field.
				final String year = item.year;
				final String album = item.album;
				final String artist = item.artist;
				final boolean yearExists = year != null && year.length() > 0;
				final boolean albumExists = album != null && album.length() > 0;
				final boolean artistExists = artist != null && artist.length() > 0;

				if (yearExists || albumExists || artistExists) {
					text = text + " (";

					if (yearExists) {
						text += year;
						if (albumExists) {
							text = text + ", " + album;
						}
						if (artistExists) {
							text = text + ", " + artist;
						}
					}
					else if (albumExists) {
						text += album;
						if (artistExists) {
							text = text + ", " + artist;
						}
					}
					else if (artistExists) {
						text += artist;
					}

					text = text + ")";
				}

				// Add Shoutcast source if applicable.
				if (item.hasShareableUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * maxAgeMillis reaches the manager as MAX_AGE_MILLISECS. Callers pass 86400000 (24 × 60 × 60 ×
	 * 1000, one day) or 0.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		// Ask the playlist service to load the playlist.
		Intent playlistIntent = new Intent("com.solsarix.bible.luther.Audio193261.PlaylistManager.action.LOAD", null, this, Audio193261_PlaylistManager.class);
		playlistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193261_playlist.json");
		playlistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		// Start the playlist service to load the playlist.
		startService(playlistIntent);
	}

	/**
	 * Clears the task references at once, so cancelling the progress dialog afterwards does not
	 * cancel a finished task. The dialog work is posted to the handler and runs after this call
	 * returns. Artist, album and year are always cleared, so onPrepareDialog hides those rows.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		// Empty references.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		// Show dialog.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Build dialog message.
					if (metadata != null && metadata != TrackMetadata2.empty()) {
						// The shared empty instance is compared by reference and treated like no
						// metadata. With a song title, the dialog title becomes the track title, a
						// blank line, then the song title.
						final String NEWLINE = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + NEWLINE + NEWLINE + metadata.getSongTitle() : item.title;

						// A nonzero status shows online. Zero shows offline.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NEWLINE
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NEWLINE
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + NEWLINE
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Reset scroll Y.
					trackInfoScrollY = 0;

					// Show the track info.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// Analytics.
					Analytics.logDetail("Audio", "Show Track Info", isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors with the primary color and keeps the drawable already set. Every other
	 * mode restores the shuffle icon in the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

				case SHUFFLE:
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Both playlists get the mode. When they are the same instance or already in the same order,
	 * the service copy is not shuffled, so one instance is never shuffled twice. The mode is saved
	 * under "PLAYLIST_MODE", and commit writes it before returning.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Update current playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Attempt to update queue.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update audio service playlist.
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			// Update with same setting.
			audioServicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Only shuffle the audio service playlist if it differs from ours.
				boolean updateServicePlaylist = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;

				// Update the audio service queue.
				if (updateServicePlaylist) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		// Update the indicator.
		updateShuffleIndicator(mode);

		// Save preference.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show message if given.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Set on both the service and the local playlist, so the mode applies whether or not the
	 * service uses this playlist. Saved under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Update audio service.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Update current playlist so it will get used if the audio service is not used.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update indicator.
		updateRepeatIndicator(mode);

		// Save preference.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show message if given.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Playback counts as started only while the service
	 * is on this playlist.
	 */
	private void setPlayButtonsVisible(boolean playbackStarted) {
		playbackStarted = playbackStarted && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playbackStarted) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playbackStarted) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Check whether the cached file with the given name exists.
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Returns true if the page is not the last one recorded as having an invalid 7.html.
	private boolean isNewTrackHtml(String htmlPage) {
		if (htmlPage != null) {
			if (!htmlPage.equals(lastBad7Html)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the pending request first because the answer may arrive later in
	 * onRequestPermissionsResult, which reads only the pending fields. When the permission is
	 * already held, the ringtone is set at once and the pending fields are cleared.
	 */
	private void requestStoragePermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain the need to save files and allow the user a chance to cancel
				// the permission request.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission.
								ActivityCompat.requestPermissions(Audio193261.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// User doesn't want to give permission to save.
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// User doesn't want to give permission to save.
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else {
				// Request permission. (The result will trigger onRequestPermissionsResult.)
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Permission already granted. Use it.
			switch (requestCode) {
				case SET_RINGTONE_REQUEST_CODE:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;

				case SET_NOTIFICATION_REQUEST_CODE:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;

				case SET_ALARM_REQUEST_CODE:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;

				default:
				break;
			}

			// Cancel pending request.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Always explains first. The positive button opens the system screen for writing settings. Its
	 * result comes back to onActivityResult as REQUEST_WRITE_SETTINGS, which then goes on to the
	 * storage permission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		// Explain the need to write settings and allow the user a chance to cancel
		// the permission request.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Request permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package in this URI must match this app's package name.
						intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// User doesn't want to give permission.
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// User doesn't want to give permission.
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * A single Toast is reused, so rapid messages replace its text instead of queueing. Null or
	 * empty messages are ignored.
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

	private void setTotalTimeText(String timeText) {
		// Find view if we have not already done so.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		// Set total time text.
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * A trackColor of -1 asks for the toolbar theme's control color. If that theme attribute is
	 * missing, primaryColor keeps its previous value. The accent starts as the primary color and
	 * becomes its inactive variant when a toolbar theme exists.
	 */
	private void applyThemeColor(int trackColor) {
		// Get colors.
		if (trackColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, themeId);
				trackColor = ThemeUtils.getTextColor(toolbarContext);
				primaryColor = trackColor;
			}
		}
		else {
			primaryColor = trackColor;
		}

		accentColor = primaryColor;

		// Get toolbar theme resource.
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// Get the indicator color from the toolbar theme.
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		// Set colors.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, then not a live
	 * stream. Each failure shows its own toast. SetRingtoneService does the work and receives the
	 * item, the playlist folder and the type.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		// Make sure we can write to external storage.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// Make sure we can get the selected file.
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					// Make sure we are not trying to set a live stream.
					if (!item.type.isLiveStream()) {
						// The isPhoneIdle check applies only to TYPE_RINGTONE. Notification and
						// alarm sounds skip it.
						if (isPhoneIdle() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// Prepare service to set ringtone.
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							// Call service to set ringtone.
							startService(intent);
						}
						else {
							// Show error message.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						// Show error message.
						final String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
				else {
					// Show error message.
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				// Show error message.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// Show error message.
			final String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeText) {
		// Find view if we have not already done so.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		// Set current time text.
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	// Play specified track.
	private void playTrack(int trackIndex) {
		// The index is set even when the track cannot start, so the list selection still moves.
		// Starting needs both an adapter item at that index and a connected service.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = audioAdapter != null ? audioAdapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null) {
			// Reset so service gets new playlist in case it has the old one.
			audioService.setPlaylist(playlist);
			// The playlist is handed over before the play intent, so the service plays this list
			// even if it held an older one.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Start audio service to play stream or asset.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clear track title view so it gets updated.
			trackTitleView = null;

			// If not connected, then connect.
			// If so, update the controls.
			if (!serviceBound) {
				// Marked before binding so onStart does not bind again. The bind reuses the play
				// intent.
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	// Set title text.
	private void setTrackTitle(String title) {
		// Remember the title for use on rotation (when controls are recreated).
		statusText = title;

		// Find view if we have not already done so.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		// Set title text.
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types. Any other value throws
	 * IllegalArgumentException, so callers must never pass a track index here.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		final int resourceId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
			break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
			break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
			break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	// Build the event name.
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Sends the EXPAND request. The playlist built here has no tracks loaded. The manager loads
	 * them from the resource arrays in the extras and saves the result. Progress stays visible
	 * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
	 */
	private void loadPlaylist() {
		// Ask the playlist service to expand the playlist.
		Intent playlistIntent = new Intent("com.solsarix.bible.luther.Audio193261.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193261_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_PATH;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		// Save the new playlist in a static variable so the service can use it.
		Audio193261_PlaylistManager.setCurrentPlaylist(builder.build());

		// Extras used by the playlist service to load playlist resources.
		playlistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193261_track_files);
		playlistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193261_track_titles);
		playlistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193261_track_descriptions);
		playlistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193261_track_types);
		playlistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193261_playlist.json");
		playlistIntent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the playlist service to expand the playlist.
		startService(playlistIntent);

		// Show progress.
		showRefresh();
	}

	/**
	 * The first call creates the adapter. Later calls only swap its playlist, so the list is not
	 * rebuilt.
	 */
	private void refreshAdapter() {
		// Make sure our list view is valid.
		if (recyclerView == null) {
			return;
		}

		// Assign adapter to list view.
		if (recyclerView.getAdapter() == null) {
			// The activity serves as both the click listener and the context menu creator.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio193261));
		}
		else {
			// Update content.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list position.
		restoreListPosition();

		// Start autoplay if requested.
		if (playlist != null && audioService != null) {
			// Autoplay does not interrupt this playlist when it is already playing or paused. It
			// only starts when the service is stopped, or paused on another playlist. The request
			// is cleared even when nothing starts, so it fires at most once.
			if (autoPlayIndex >= 0) {
				// Start playing selected track if the same playlist is not already
				// being played.
				final boolean hasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !hasSamePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				// Start playing track 0 if the same playlist is not already
				// being played.
				final boolean hasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !hasSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Reset the seek bar and current time.
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Modes are stored in this named preferences file. The list position uses the activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode already falls back to OFF inside the preferences lookup. The playlist and
	 * service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Check if we have a value that was previously saved.
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			// We don't have a saved value so use the value from the playlist or AudioService.
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Check if we have a value that was previously saved.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			// We don't have a saved value so use the value from the playlist or AudioService.
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// Start blinking the current time.
	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A stored name that is not a RepeatMode makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	/**
	 * Scrolls to the index saved under "listIndex", or to 0 if none was saved.
	 */
	private void restoreListPosition() {
		// Get current top-most index from preferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restore the previous index if possible.
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		// Save current position in list.
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// A value of -1 means no row is fully visible, so 0 is saved instead.
			if (firstVisibleIndex == -1) {
				firstVisibleIndex = 0;
			}

			// Store top-most index and playlist info in preferences.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Update shuffle and repeat indicators.
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Give the updated playlist to the audio service, keeping its current track.
	private void updateServicePlaylist(Playlist updatedPlaylist) {
		// Hands a freshly loaded or expanded playlist to the audio service without losing the
		// track it is on. If the service holds a different instance, the updated playlist is taken
		// only when its contents match, and its current index is moved to the item the service is
		// playing. When the service has a playlist, the playback state is copied from it. When it
		// has none, the updated playlist is set directly.
		if (audioService != null && updatedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist)) {
					// The contents differ, so the service keeps its own playlist and is left
					// untouched, including its error count.
					if (!servicePlaylist.isSamePlaylist(updatedPlaylist)) {
						return;
					}

					// Determine the audio item that is currently being played.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when the item at that index is the
					// item being played. Otherwise the item is looked up in the updated list,
					// first as an item and then by its source, because a reload can yield new item
					// objects for the same file.
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = updatedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = updatedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					// A track that cannot be found leaves the updated playlist's index as it was
					// loaded.
					if (updatedPlaylist.isValidIndex(trackIndex)) {
						updatedPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Update the state to match the service.
				updatedPlaylist.playerState = audioService.getState();
			}

			// Reached both after the index has been mapped and when the service had no playlist at
			// all.
			audioService.setPlaylist(updatedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Compares playlist contents, not instances.
	 */
	private boolean isPlayingThisPlaylist() {
		// Check to see if the playlist is valid.
		if (playlist == null || audioService == null) {
			return false;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		return playlist.isSamePlaylist(servicePlaylist);
	}

	/**
	 * From API 23 (M), writing settings needs a separate grant that the user gives in system
	 * settings.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Setting a ringtone requires permission to write settings.
			return Settings.System.canWrite(this);
		}
		else {
			// Older versions did not need this permission.
			return true;
		}
	}

	// True if there is no telephony manager or the device has a phone radio.
	private boolean isPhoneIdle() {
		// Used to decide whether the ringtone entry is offered and whether TYPE_RINGTONE may be
		// set.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A color of -1 leaves the control background as it is. The theme color goes to
	 * applyThemeColor, where -1 means take it from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int color, int themeColor) {
		if (color != -1) {
			backgroundColor = color;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColor(themeColor);
	}

	/**
	 * Each entry's item id is the track index and its group is the action. Track info is offered
	 * only for a non-null item, and the ringtone entry only when the phone check passes. Invalid
	 * indexes get no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int selectedIndex) {
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			// Show track title in header.
			final AudioItem item = playlist.getItem(selectedIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(GROUP_SHOW_TRACK_INFO, selectedIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneIdle()) {
				contextMenu.add(GROUP_SET_RINGTONE, selectedIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(GROUP_SET_NOTIFICATION, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(GROUP_SET_ALARM, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(GROUP_SHARE_TRACK, selectedIndex, 0, R.string.audio_context_menu_share);
			}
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

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int clickedIndex) {
		// Check selected index.
		if (clickedIndex < 0) {
			return;
		}

		// Set selected index as the current track.
		playTrack(clickedIndex);

		getEventName();
		getString(R.string.Audio193261_activity_title);
		// Analytics.
		Analytics.trackEvent("Audio", "Play", "Audio193261");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio193261_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	// Load ads.
	@Override
	public final void loadAds() {
		super.loadAds();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	// Handle return from other activities.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write settings request is handled here. Every result is also passed to the
		// parent.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// Once writing settings is allowed, the same pending request goes on to the
				// storage permission. Without that permission the request is dropped.
				if (canWriteSettings()) {
					// The user has allowed us to write settings now.
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestStoragePermission(pendingRequestCode, pendingRingtoneType);
					}
				}
				else {
					// We don't have permission to write so forget the pending requests.
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Handle back button.
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Handle click events.
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Reset so service gets new playlist in case it has the old one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Start playback.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts the playlist's current index, or 0 without a playlist, so a
					// track chosen with prev or next is kept.
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getString(R.string.Audio193261_activity_title);
					// Analytics.
					Analytics.trackEvent("Audio", "Play", "Audio193261");
				}
			}
			else if (viewId == R.id.pause) {
				// Pause playback.
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				// Stop playback.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// Skip to the previous track.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// When the service is not playing this playlist, only the local index moves.
					// The list is repainted to show it.
					playlist.previous();

					// Update adapter view items.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					// Show error message.
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				// Skip to the next track.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Update adapter view items.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					// Show error message.
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggle shuffle.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// The toggle reads the saved mode, not the playlist's.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycle between repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				switch (repeatMode) {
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
	}

	// Context menu item handler.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 and any unknown group go to the parent. Everything else is consumed.
		// When the cache service is not bound, some cases build an intent instead, which is
		// started at the end.
		final int itemId = item.getItemId();
		if (itemId != -1) {
			// The group selects the action and the item id is the track index.
			final int group = item.getGroupId();
			Intent intent = null;
			boolean refreshAdapter = false;
			switch (group) {
				case GROUP_SET_RINGTONE:
					// Set selected item as a ringtone.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(SET_RINGTONE_REQUEST_CODE, itemId);
						}
						else {
							requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, itemId);
						}
					}
				break;

				case GROUP_SET_NOTIFICATION:
					// Set selected item as a notification sound.
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(SET_NOTIFICATION_REQUEST_CODE, itemId);
						}
						else {
							requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, itemId);
						}
					}
				break;

				case GROUP_SET_ALARM:
					// Set selected item as an alarm sound.
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(SET_ALARM_REQUEST_CODE, itemId);
						}
						else {
							requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, itemId);
						}
					}
				break;

				case GROUP_SHOW_TRACK_INFO:
					// Opens the progress dialog. onPrepareDialog then starts the matching info
					// task.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							gettingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				break;

				case GROUP_SHARE_TRACK:
					if (shareAllowed) {
						Intent shareIntent = null;

						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String text = buildListeningText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								// Show error message.
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							// Show error message.
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
				break;

				case GROUP_PLAY_AUDIO_ITEM:
				case GROUP_PLAY_SHOUTCAST_ITEM:
					// Start selected track playing.
					playTrack(itemId);

					getEventName();
					getString(R.string.Audio193261_activity_title);
					// Analytics.
					Analytics.trackEvent("Audio", "Play", "Audio193261");
				break;

				case GROUP_PAUSE_TRACK:
					// Pause only if the playlists match and this is the current track.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						// Pause and stop act only on the current track of a matching playlist. The
						// error count and auto resume are cleared first.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
				break;

				case GROUP_STOP_TRACK:
					// Stop only if the playlists match and this is the current track.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
				break;

				// On the current track, both the player and the cached position go back to 0. On
				// any other track only the cached position is reset, which needs the cache
				// service.
				case GROUP_RESET_TRACK:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							// Reset the service position and the cached position.
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
							}

							refreshAdapter = true;
						}
						else if (audioCacheService != null) {
							// Reset cached position only since the service is not using this track.
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
							refreshAdapter = true;
						}

						// Update track position in UI.
						if (refreshAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				break;

				case GROUP_CACHE_TRACK:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Without a bound cache service, the download is started by intent
							// with autoplay off.
							if (audioCacheService == null) {
								// Create intent to download the file with the cache service.
								intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
							}
							else {
								// Queue the download.
								audioCacheService.startDownload(audioItem.uri);
							}
						}
					}
				break;

				case GROUP_CACHE_AND_PLAY_TRACK:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Get next free PendingIntent request code.
							int requestCode = RequestCodes.next();

							// Play intent to run once the file has been cached.
							Playlist pendingPlaylist = playlist;
							String pendingTrackTitle = audioItem.title;
							// This play intent runs after caching finishes. It and the playlist
							// load intent get separate codes from RequestCodes.next(), so the
							// system keeps them as two PendingIntents.
							Intent pendingIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
							pendingIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
							pendingIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
							if (pendingPlaylist != null) {
								pendingIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", pendingPlaylist.id);
							}
							pendingIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193261_PlaylistManager.getPreferencePrefix());
							if (pendingTrackTitle != null && !pendingTrackTitle.isEmpty()) {
								pendingIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", pendingTrackTitle);
							}
							Intent requestPlaylistIntent = Audio193261_PlaylistManager.createLoadIntent(this, "Audio193261_playlist.json");
							pendingIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), requestPlaylistIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, pendingIntent, 0);

							// Autoplay after caching.
							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
								}
								else {
									// Download the file with the cache service.
									Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}

								getEventName();
								getString(R.string.Audio193261_activity_title);
								// Analytics.
								Analytics.trackEvent("Audio", "Play", "Audio193261");
							}
							else {
								// Show error message.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				break;

				case GROUP_REMOVE_CACHED_TRACK:
					if (playlist != null) {
						if (audioCacheService != null) {
							final AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
				break;

				case GROUP_DELETE_CACHED_TRACK:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService == null) {
								// Create intent to delete the file with the cache service.
								intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
							}
							else {
								// Delete file.
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
				break;

				default:
				return super.onContextItemSelected(item);
			}

			// Start given intent.
			if (intent != null) {
				startService(intent);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	// Called when activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio193261_activity_title);

		// Inflate include layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls stub is inflated before any control is looked up. With View.NO_ID
		// the inflated root keeps its own id.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get buttons.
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

		// Get previous and next buttons.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Get indicators.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Get list view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True if track info was being shown or retrieved.
		boolean trackInfoPending;

		// Check to see if there is any saved instance data.
		if (savedInstanceState != null) {
			// trackInfoPending is true when the dialog was open or a lookup was running. It makes
			// the playlist load below pass a maximum age of 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			// Get last page with an invalid 7.html.
			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			// Get item that is currently getting track info.
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get status text message.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Get value showing whether we can expand the playlist.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Check to see if we should autoplay a track.
			autoPlayIndex = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1));
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Get playlist.
		if (!Audio193261_PlaylistManager.isLoadingOrExpanding(this)) {
			// Runs only while the manager is idle. Otherwise the manager's broadcast delivers the
			// playlist. A playlist that cannot be expanded is built directly from the resource
			// arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio193261_track_types, R.array.Audio193261_track_files);

			if (playlistExpandable) {
				// Enable refresh.
				needRefreshAction = true;

				// Request playlist load; force a reload if track info was pending.
				requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Build the playlist from the resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_PATH;
				builder = builder.addTracks(this, R.array.Audio193261_track_files, R.array.Audio193261_track_titles, R.array.Audio193261_track_descriptions, R.array.Audio193261_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				// Update adapter.
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// A fresh start still has to find out whether the playlist is expandable. After
			// recreation, the saved value is kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio193261_track_types, R.array.Audio193261_track_files);
			}

			if (Audio193261_PlaylistManager.isExpanding(this)) {
				// Show refresh progress.
				showRefresh();
			}
		}

		// Allow hardware volume keys to control music even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Check display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Update theme colors.
		applyThemeColor(-1);
	}

	/**
	 * trackInfoView is kept so onPrepareDialog can fill it. Both the button and cancelling clear
	 * showingTrackInfo, so a closed dialog is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Inflate the view we use for the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel the running task.
						if (trackInfoTask != null) {
							// Cancelling the lookup also removes the dialog. The next showDialog
							// then builds it again, and onPrepareDialog starts a new task.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	// Create option menu for the navigation bar.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add Share to action bar if supported.
		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Refresh option.
		if (needRefreshAction) {
			// The refresh item is kept for showRefresh and hideRefresh. A refresh requested
			// earlier is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				showRefresh();
			}
		}
		else {
			refreshMenuItem = null;

			// Don't show the refresh item if the playlist can't be updated.
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	// Called when activity is destroyed.
	@Override
	public void onDestroy() {
		// Make sure track info task is not running.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;

		progressBlinker.stop();
		super.onDestroy();
	}

	// Menu item selected handler.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle entries return false so the parent also handles them. The repeat entries are
		// handled only when there is a playlist.
		boolean processed = false;

		switch (item.getItemId()) {
			case R.id.stop:
				// Stop playback.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				processed = true;
			break;

			case R.id.shuffle_mode_on:
				// Turn on shuffle and let the parent handle it too.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
			break;

			case R.id.shuffle_mode_off:
				// Turn off shuffle and let the parent handle it too.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
			break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
			break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
			break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
			break;

			// The list position is saved first so refreshAdapter can restore it with the new
			// playlist.
			case R.id.refresh:
				// Save list position so it can be restored with the new list.
				saveListPosition();

				// Expand the playlist again.
				loadPlaylist();

				getEventName();
				getString(R.string.Audio193261_activity_title);
				// Analytics.
				Analytics.trackEvent("Audio", "Refresh", "Audio193261");
				Analytics.logDetail("Audio", "Refresh", null);

				processed = true;
			break;

			case R.id.share:
				// The share text comes from the service's now playing text while it is prepared,
				// then from the playlist's current item, then from the label for selectedIndex.
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					// Playing track title.
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					// Shoutcast.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildListeningText(playlist.getCurrentItem());
				}

				// Fall back to the label of the selected track.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				processed = true;
			break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				processed = true;
			break;

			default:
			break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	// Called when activity is paused.
	@Override
	public void onPause() {
		// The position is saved on every pause so restoreListPosition can find it later.
		super.onPause();

		// Save position in list.
		saveListPosition();

		retainedInstance = false;
	}

	/**
	 * Each track info row is shown only when its text is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// If we are showing the track info then update it.
			if (showingTrackInfo && trackInfoView != null) {
				// Get track title view.
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// Use track title if given.
					final String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(trackTitle);
				}

				// Show artist text if given.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Show album text if given.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Show year text if given.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Show Shoutcast text if given.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Show description text if given.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scroll to the saved scroll Y after layout.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the view has been laid out with the
							// new text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A stream source whose status page failed last time skips the lookup and shows the
			// dialog without metadata. Assets are opened with the playlist folder as a prefix:
			// folder "audio" and source "a.mp3" give "audio/a.mp3".
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Only read the stream status page if it was not found invalid last time.
					if (isNewTrackHtml(item.uri)) {
						gettingTrackInfoItem = item;

						MediaCallbacks.Listener callback = new MediaCallbacks.Listener() {
							@Override
							public void onError(String streamUrl, int code) {
								// An unusable status page marks this source, so the next lookup
								// skips it.
								if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
									// Skip the status page for this source next time.
									lastBad7Html = streamUrl;
								}
							}

							@Override
							public void onMetadata(TrackMetadata2 metadata) {
								showTrackInfo(item, metadata);
							}
						};

						// Start the task.
						StreamInfoTask infoTask = new StreamInfoTask(callback);
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, TrackMetadata2.empty());
					}
				}
				else {
					gettingTrackInfoItem = item;

					// Read the track's tags.
					MetadataCallback callback = new MetadataCallback() {
						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							// Runs on the UI thread. The file's tags fill artist, album and year;
							// without tags they stay empty.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							trackInfoTitle = item.title;
							trackInfoArtist = (metadata != null ? metadata.artist : "");
							trackInfoAlbum = (metadata != null ? metadata.album : "");
							trackInfoYear = (metadata != null ? metadata.year : "");
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};

					// Start the task.
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(callback);
						trackInfoTask = infoTask;
						try {
							// Get file path.
							String filePath = item.uri;

							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}

							// Start task.
							infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						} catch (IOException e) {
							// Could not find the file.
							e.printStackTrace();

							// Clear tasks.
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							// Posted so the dialog is removed after showDialog returns, not while
							// it is being prepared.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Audio193261.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						FileInfoTask infoTask = new FileInfoTask(callback);
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// Remove progress dialog.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio193261.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}

				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	// Create option menu before it is displayed.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the menu entries from the saved modes. Any repeat mode other than ONE_TRACK or
		// ALL_TRACKS checks the off entry.
		MenuItem item;
		SubMenu subMenu;

		// Check shuffle mode.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check repeat mode.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuItemId;
				final Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
					break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
					break;

					default:
						menuItemId = R.id.repeat_mode_off;
					break;
				}

				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Handle permission request results.
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The pending track index is used as the item, and the RingtoneManager type comes from the
		// request code. A denied or empty result does nothing.
		switch (requestCode) {
			case SET_RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
			break;

			case SET_NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;

			case SET_ALARM_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared after every result, granted or not, including codes handled by the parent.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	// Called when activity is restarted.
	@Override
	protected void onRestart() {
		// Only an expandable playlist is checked. EXPANDED starts a new expansion through
		// loadPlaylist, SAVED requests a load with a one-day limit, and any other status does
		// nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// Check to see if we have finished loading / expanding the playlist.
			final PlaylistStatus status = Audio193261_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Reload if older than one day.
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * retainedInstance stays true from this call until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Mark instance as being retained.
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("AutoPlayTrack", autoPlayIndex);

		// Remember the item that was getting track information.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		// Remember last page with an invalid 7.html.
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Remember track info scroll Y.
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll position is stored only while the dialog is shown. Otherwise onCreate
			// reads the default of 0.
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Store track info values.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save refresh state.
		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save whether playlist can be expanded.
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Called when activity is started.
	@Override
	public void onStart() {
		// The bind uses the START action. serviceBinding keeps a second bind from starting while
		// one is pending.
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Start and bind the audio service if it is not already running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound beside it, so downloads and deletions go to it directly.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Get messages from audio service using local broadcast.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when none exists. onStop unregisters each one and
			// sets it to null.
			final IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listen for ringtone notifications from SetRingtoneService.
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listen to playlist manager.
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// This can run before the service connects. The controls then show their stopped state
		// until onServiceConnected updates them.
		updateControls();
	}

	// Called when activity is stopped.
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless it is already being saved or expanded.
		if (playlistExpandable && !Audio193261_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from audio service.
		boolean bindPending = serviceBinding;
		if (serviceBound || serviceBinding) {
			// Unbinding does not trigger onServiceDisconnected, so the flags are reset here.
			// A bind still pending is unbound too.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || bindPending) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Unregister audio service receiver.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone service receiver.
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister playlist manager receiver.
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Forget controls.
		trackTitleView = null;
		// These views are looked up again by updateControls and the text setters.
		seekBar = null;
		hideRefresh();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives playlist manager broadcasts. LOADED and EXPANDED both replace the activity's
	 * playlist with the manager's static copy. NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// playingSamePlaylist must be computed before playlist is replaced, because it
			// compares against the old one. A service with no playlist also counts as playing the
			// same one.
			if ("com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True if the audio service has no playlist or is playing ours.
				boolean playingSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Retain existing settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes are read before the playlist is replaced, so the saved choices
				// override the ones stored in the loaded file.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get updated playlist.
				Playlist updatedPlaylist = Audio193261_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;

					// Keep the modes set through the activity.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					// Refresh the adapter with the updated playlist.
					refreshAdapter();

					// Update the shuffle and repeat indicators.
					updateModeIndicators();

					// Saved again after a load. The expanded case relies on SAVE_AFTER_EXPANDING
					// instead.
					savePlaylist();

					// Update service if we are using the playlist.
					if (playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update state of play button and progress bar.
					updateControls();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist instead.
				loadPlaylist();
			}
			else if ("com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// True if the audio service has no playlist or is playing ours.
				boolean playingSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Retain existing settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get updated playlist.
				Playlist updatedPlaylist = Audio193261_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;

					// Keep the modes set through the activity.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					// Refresh the adapter with the updated playlist.
					refreshAdapter();

					// Update the shuffle and repeat indicators.
					updateModeIndicators();

					// Update service if we are using the playlist.
					if (playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Hidden whether or not an expanded playlist was available.
				hideRefresh();
			}
			else if ("com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.solsarix.bible.luther.Audio193261.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only an expansion error stops the refresh progress. The status extra must be
					// a PlaylistStatus name, because valueOf throws on any other text.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefresh();
						break;

						default:
						break;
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

	// Service data and status receiver.
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service is playing a playlist whose contents match
		 * this one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Ignore events for other playlists.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
				// Get playback state.
				final String state = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
				intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

				// The state extra must name an AudioService.PlaybackState, because valueOf throws
				// on null or unknown text.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						// Update overall status.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing already counts as started, so the pause button shows.
						setPlayButtonsVisible(true);

						// Update progress bar and current time text.
						hideProgress();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					break;

					case Stopped:
						resetProgress();

						// Show the play button until we start playing again.
						setPlayButtonsVisible(false);

						hideProgress();

						// Clear the status text unless it is already showing no track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					break;

					case Playing:
						updateControls();
						setPlayButtonsVisible(true);
						hideProgress();
					break;

					case Paused:
						setPlayButtonsVisible(false);

						// Blink the current time while paused.
						startBlinking();
					break;

					default:
					break;
				}

				// Repaint the adapter.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Get the now playing text.
				String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. While the service is stopped, real text is blanked
				// whenever a status other than no_track is shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null) {
					// While stopped keep the current status text.
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				// Update the label with the now playing text.
				setTrackTitle(nowPlayingText);
			}
			else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Show the error message as the status text.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and playback.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before the task runs. The task reads the activity's playlist and both
		 * service references from a background thread and expects them to stay set for the whole
		 * run.
		 */
		Audio193261 activity;

		/**
		 * Returns a Boolean that is true when any cache entry changed. With an audio service, the
		 * cached flags are checked against the files and the playing, streaming and paused states
		 * are moved to the current track. Without one, only the cached flags are checked.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, currentItem is an empty item.
					// isCurrent is only acted on together with playingPlaylist.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(source);
								if (cacheItem.downloaded) {
									// An entry marked cached loses the mark when storage is
									// unavailable or its file is missing.
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(source, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download without the cached mark gets it if the
									// file is there. Otherwise it goes back to NONE so it can be
									// downloaded again.
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(source, true);
									}
									else {
										activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// The state is read from the item fetched before the updates
								// above. Queued items are queued again only while downloads are
								// allowed, and never for streams or items that cannot be cached.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
									// Only the track the service is playing from this playlist may
									// stay PLAYING or STREAMING. Any other track is set to
									// STOPPED.
									activity.audioCacheService.setItemState(source, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A current track that is neither playing nor paused keeps
									// whatever state it has.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(source, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// With no audio service, only the cached mark is brought in line with the
					// files. Play states are left alone.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(source);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(source, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(source, true);
									}
									else {
										activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Nothing is repainted when the task was cancelled or made no change.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
