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

/**
 * Acts as the click listener for every control button, and as the row click handler and context
 * menu builder that PlaylistAdapter calls back into.
 */
public class Audio193336 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	private static boolean enabled = true;
	/**
	 * The gate is static, so every instance of this activity shares one instance; shouldShowAds
	 * asks it with the key "none".
	 */
	private static AndromoActivity.AdGate adDisplayer = new AndromoActivity.AdGate();

	/**
	 * The same file name goes with every save, load and expand request, so all three playlist
	 * manager operations work on one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio193336_playlist.json";
	/**
	 * Showing this managed dialog displays whatever the trackInfo fields hold; onPrepareDialog
	 * fills its views each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this progress dialog is what starts a track info fetch, because onPrepareDialog
	 * launches the task for pendingTrackInfoItem.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The request code for the system write-settings screen; only onActivityResult checks it,
	 * while storage permission requests use the ringtone type (1 to 3) as their code instead.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Only applyColors writes this, and only when it is given a background colour other than -1.
	 */
	private int backgroundColor;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. Several
	 * places compare it with the no_track string to decide whether a new title may replace it, and
	 * it survives recreation through the saved state.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; it is null until binding completes, so
	 * nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Cleared on disconnect and in onStop; onStop also unbinds when only a bind was requested.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated track info layout; onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	View trackInfoView;
	/**
	 * The vertical scroll of the description area, restored by a posted scrollTo after the
	 * dialog's views are filled. It is reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog's content. The fetch callbacks write them,
	 * onPrepareDialog reads them, and they are saved across recreation so a shown dialog can be
	 * rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** The item for which the user has requested track information */
	AudioItem pendingTrackInfoItem;
	/** Gets track info on a separate thread */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the stream URL whose status page last failed with ERROR_NO_PAGE or ERROR_BAD_PAGE;
	 * isNewBadHtml compares against it so a request for that same URL skips the fetch. The stream
	 * callback writes it and the UI thread reads it, hence volatile.
	 */
	volatile String lastBadHtml;
	/** True if the playlist can be expanded */
	private boolean playlistExpandable;
	/** Set to true if playback should start at the first track as soon as possible */
	private boolean pendingAutoStart;
	/** Set to true when onRetainCustomNonConfigurationInstance() is called */
	private boolean retainingInstance;

	/**
	 * Looked up in onCreate without a null check; many later methods call getAdapter on it
	 * directly.
	 */
	protected RecyclerView playlistView;
	/**
	 * Used to restore the first visible row, and to save the first completely visible row, through
	 * the activity's own preferences.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, whose expanded action view serves as the busy animation. It is null
	 * until the options menu exists, or when no refresh is needed.
	 */
	private MenuItem refreshItem;
	/** Set to true if the refresh animation should start once the menu item is available */
	private boolean refreshInProgress;
	/** Set to true when we can show a refresh item on the options menu */
	private boolean refreshNeeded;
	/** True while the track info dialog is shown */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist object. It can be replaced by the service's instance in
	 * onServiceConnected, or by the playlist manager's result when a load or expand completes.
	 */
	private Playlist playlist;
	private PendingTask serviceHolder;
	/**
	 * The seek bar is looked up again in updatePlaybackUi, and it and titleView are nulled in
	 * onStop so that a stale view is never updated.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** The index of the currently selected playlist item */
	int selectedIndex = -1;

	/** The ringtone type awaiting a permission from the user */
	private int pendingRingtoneType = -1;

	/** The track index that the pending ringtone operation should set */
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/** Toast object that is reused to prevent accumulation of stale toasts on screen */
	private Toast toast = null;

	/** The color tint of the play and pause buttons */
	private int iconColor = (int)0xDFFFFFFF;

	/** The color tint of the indicator icons (shuffle and repeat) */
	private int indicatorColor = (int)0xDFFFFFFF;

	/** True while the audio service is bound */
	private boolean serviceBound = false;

	/** True once binding to the audio service has been requested */
	private boolean serviceBinding = false;

	/**
	 * These flags decide which context menu entries are added, and whether a selected entry acts;
	 * as initialised, only sharing is on.
	 */
	private boolean showRingtoneItem = false;
	private boolean showNotificationItem = false;
	private boolean showAlarmItem = false;
	private boolean showShareItem = true;

	/** Set to false to disallow sharing */
	private boolean showShareAction = true;

	/**
	 * Flipped on each blink tick; stopBlinking forces the view visible but leaves this flag as it
	 * is.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that builds the activity; track info
	 * results reach the UI through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation recorded once in onCreate.
	 */
	private int displayRotation = -1;

	/** Auto-start the playlist on this track as soon as the service binds; -1 to ignore */
	private int autoPlayTrack = -1;

	/* Connection to the audio service */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The binder exposes the service through serviceRef; the value can be null, which is why
		// the checks below test audioService before every use.
		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed first, so the controls show the service's current state before
			// any playlist change below.
			updatePlaybackUi();

			// A paused service that is on this playlist resumes the blinking time display that
			// marks the paused state.
			if (audioService != null && isServicePlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a matching non-empty playlist, the activity adopts
				// the service's object, so both share one current index and shuffle order. If the
				// service holds nothing, it receives the activity's playlist instead. A different
				// non-empty playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// autoPlayTrack takes precedence over pendingAutoStart, and both are cleared here
				// so a reconnect cannot start playback a second time.
				if (autoPlayTrack >= 0) {
					// && binds tighter than ||: playback starts if the service is stopped, or if
					// it is paused on a different playlist, but never while it is playing
					// something else.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoStart = false;
				} else if (pendingAutoStart) {
					playTrack(0);
					pendingAutoStart = false;
				}
			}

			// The mode icons are redrawn last, because getShuffleMode and getRepeatMode can fall
			// back on the newly set service.
			updateModeIcons();
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/* Connection to the cache service */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Unlike the audio connection, this dereferences the service without a null check.
			// selectCacheFile is called before mergeAndDelete is handed this activity's own cache
			// file name.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio193336_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			// serviceHolder is dropped together with the binding.
			cacheBound = false;
			serviceHolder = null;
		}
	};

	/* Toggles the current time display while playback is paused */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Starting from blinkVisible false, the first tick hides the time and sets the flag to
		// true, and the next tick shows it again, so the time alternates for as long as the
		// BlinkTimer runs.
		@Override public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/* Updates the seek bar and the current time once a second while playing */
	private Runnable progressUpdater = new Runnable() {
		// The updater reschedules itself one second ahead only while the service reports playing,
		// so pausing ends the loop without an explicit cancel. A position of -1 means none is
		// known, and the time text then reads 0:00.
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// The repeat is posted on the seek bar, so it runs on the UI thread and
						// only while a seek bar was found.
						seekBar.postDelayed(Audio193336.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * onCreateOptionsMenu creates the menu item after this may have been called; the flag lets it
	 * start the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			// Start the animation once the menu item exists
			refreshInProgress = true;
		}
	}

	private void stopRefreshAnimation() {
		// The flag is cleared even without a menu item, so a later menu creation does not start a
		// stale animation.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshInProgress = false;
	}

	/**
	 * The seek bar is looked up again each time. When the service plays this playlist, the whole
	 * panel is filled from the service; in every other case it is reset to empty with the no_track
	 * title.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The seek bar's range is the track duration, so progress and positions from
					// the service use the same unit that TimeFormatter formats.
					seekBar.setMax(audioService.getDuration());

					// The title is only replaced when there is none yet, or when it is the
					// no_track placeholder, so an error or now-playing text set by a broadcast is
					// not overwritten.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String positionText;

					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}

					setCurrentTime(positionText);
					int duration = audioService.getDuration();
					// An unknown duration of -1 is shown as 0:00 rather than passed to the
					// formatter.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A fresh listener is attached on each refresh. Only changes the user makes are
				// acted on, and the service is only told to seek when it is on this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(SeekBar bar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							// The time text follows the thumb even when no seek was sent.
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar bar) { }
					@Override public final void onStopTrackingTouch(SeekBar bar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			// The rows are redrawn so none keeps a playing state after the service has left this
			// playlist.
			RecyclerView.Adapter adapter = playlistView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist() {
		// The playlist is not sent in the intent; it is handed over through the manager's static
		// setter, which is called before the service is started.
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193336.PlaylistManager.action.SAVE", null, this,
				Audio193336_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio193336_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/* Stop blinking the current time */
	private void stopBlinking() {
		// The time view is forced visible, so stopping mid-blink never leaves it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Example: title "A", album "B", artist "C" and year "D" give "A (B, C, D)". Artist and year
	 * alone give "A (C, D)", and year alone gives "A (D)". A playable item also gets a space and
	 * its URL appended. An empty title leaves only the URL. A non-empty result is passed through
	 * the listening_to string; an empty one is returned as is.
	 */
	private String getNowPlayingText(AudioItem track) {
		// The result stays empty when there is no track, or when there is neither a title nor a
		// URL; the caller then chooses its own fallback text.
		String result = "";

		if (track != null) {
			String title = track.title;

			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Without an album, artist or year, the title is left bare; for example, "A" stays
				// "A".
				if (hasAlbum || hasArtist || hasYear) {
					String meta = title + " (";

					if (hasAlbum) {
						meta += album;

						if (hasArtist) {
							meta += ", " + artist;
						}

						if (hasYear) {
							meta += ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							meta += year;
						}
					} else {
						meta += artist;

						if (hasYear) {
							meta += ", " + year;
						}
					}

					title = meta + ")";
				}

				if (track.hasShareableUrl()) {
					// Append the URL to the title
					result = (title.length() > 0 ? title + " " : title) + track.uri;
				} else {
					result = title;
				}
			} else {
				// Without a title the URL is used as it is, whether or not hasShareableUrl would
				// allow it.
				String url = track.uri;

				if (url != null && url.length() > 0) {
					result = track.uri;
				}
			}
		}

		return result.length() > 0 ? getString(R.string.listening_to, result) : result;
	}

	/** Queue a playlist load for later delivery to the UI */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// The age limit is forwarded unchanged: onRestart passes DAY_IN_MILLIS, and onCreate
		// passes the same or 0 while track info is shown or pending. The answer arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193336.PlaylistManager.action.LOAD", null, this,
				Audio193336_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void showTrackInfo(AudioItem currentAudioItem, TrackMetadata2 metadata) {
		String shoutcastInfo;

		// Metadata that is null, or that is the very object TrackMetadata2.empty() returns
		// (compared by reference), counts as none, and leaves only the item's own title and
		// description.
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title, the dialog title is the item title, a blank line, then the song;
			// for example, "Radio" and "Song" give "Radio", an empty line, "Song".
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? currentAudioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: currentAudioItem.title;
			// The status block has five lines: online or offline depending on whether status is
			// non-zero, then current and unique listeners, the peak, the maximum and the bitrate.
			shoutcastInfo = getString(metadata.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = currentAudioItem.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		// Streams give no artist, album or year here, so those sections are cleared and
		// onPrepareDialog hides them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = currentAudioItem.description;
	}

	/**
	 * Receives the stream metadata through MediaTrackInfoCallback. The pending state is cleared at
	 * once on the calling thread, while all dialog work is posted to the handler.
	 */
	void showTrackInfoResult(final AudioItem currentAudioItem, final TrackMetadata2 metadata) {
		// We are done getting track info
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override public final void run() {
					// removeDialog discards the managed progress dialog, so the next request
					// creates a new one and onPrepareDialog starts a new fetch.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(currentAudioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics detail depends on whether the URL differs from the last failed
					// stream URL.
					Analytics.logDetail("Audio", "Show Track Info", isNewBadHtml(currentAudioItem.uri)
							? "Valid 7.html"
							: "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Ends a track info request: the fetch is finished, so there is nothing left to cancel or
	 * restore.
	 */
	void resetTrackInfo() {
		// FileTrackInfoCallback and InfoErrorRunnable call this before they fill the dialog
		// fields.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * The info dialog opens at its top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL sets the shuffle drawable with the dimmer indicatorColor. SHUFFLE keeps whatever
	 * drawable the button has and only tints it with iconColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;
				case SHUFFLE:
					color = iconColor;
					break;
				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both the activity's playlist and the service's playlist get the mode, and the choice is
	 * saved as the default for later playlists built with getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Only a switch into SHUFFLE reorders; switching back to SEQUENTIAL only changes
				// the mode field on each playlist.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service playlist is shuffled only if its order differs from the activity's. When
			// both fields point at one shared object, the first shuffle makes the orders equal, so
			// it is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Save as default
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// The enum name is stored; loadShuffleMode reads it back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the stored default is already updated when
				// onPrepareOptionsMenu next reads it.
				editor.commit();
			}
		}

		// The options menu passes null, so choosing a mode from the menu shows no toast, while the
		// indicator button does.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF sets the plain repeat drawable in indicatorColor, and ONE_TRACK the repeat-one drawable
	 * in iconColor. For ALL_TRACKS, the colorPrimary filter set in the case is replaced by the
	 * iconColor filter after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			int color;

			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = iconColor;
					break;
				default:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first and then the playlist, followed by the icon and the stored
	 * REPEAT_MODE default, which getRepeatMode prefers over both.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Save as default
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener that tells them apart by the which argument, while back
		// or an outside touch reaches cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this playlist; otherwise the
		// play button shows, so exactly one of the two is visible whenever both exist.
		boolean playing = isPlaying && isServicePlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}

			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cachedFileExists(String path) {
		// The path is resolved through the bound cache service, so without that service, or with
		// an empty file name, the answer is false.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	private boolean isNewBadHtml(String newHtml) {
		// A null URL is never new; any non-null URL other than the last failed one is. For
		// example, with lastBadHtml null, every non-null URL counts as new.
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * The first step of the ringtone flow once settings may be written. The pending fields record
	 * the request, so a result arriving later in onRequestPermissionsResult knows which track to
	 * use.
	 */
	private void requestStoragePermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// After an earlier refusal, a confirmation is shown first; OK repeats the system
				// request, while cancel, back or any other button drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The ringtone type is passed as the request code
								ActivityCompat.requestPermissions(Audio193336.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRingtoneType);
								return;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// The ringtone type (1 ringtone, 2 notification, 3 alarm) doubles as the request code,
			// which onRequestPermissionsResult maps back to a RingtoneManager type.
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			return;
		}

		// When permission is already held, the same 1 to 3 mapping runs immediately and the
		// pending state is cleared.
		switch (ringtoneType) {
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

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Brings a newly loaded or expanded playlist into line with what the service holds, then hands
	 * it to the service. The receivers assign the playlist field before calling this, so
	 * this.playlist and the argument are the same object there.
	 */
	private void restorePlaylistState(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.isIdentical(this.playlist)) {
					// A service on a different playlist is left untouched, and the early return
					// also skips setPlaylist below.
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// The service playlist's index is trusted only if it points at the item the
					// service is actually on; otherwise that item is looked up in the new playlist
					// by identity, then by URI, with -1 when it is not found.
					int playlistIndex = servicePlaylist.getCurrentIndex();

					if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
							audioService.getCurrentItem())) {
						// Sync the position of the service playlist to the fresh playlist
						AudioItem currentServiceItem = audioService.getCurrentItem();

						if (currentServiceItem != null) {
							playlistIndex = playlist.indexOf(currentServiceItem);

							if (playlistIndex == -1) {
								playlistIndex = playlist.indexOfUri(currentServiceItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}

					// An index of -1 or one past the end leaves the new playlist's own current
					// index unchanged.
					if (playlist.isValidIndex(playlistIndex)) {
						playlist.setCurrentIndex(playlistIndex);
					}
				}

				// The new playlist takes the service's playback state, which saveListScroll later
				// stores.
				playlist.playerState = audioService.getState();
			}

			// This is also reached when the service holds no playlist, which then receives this
			// one.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		// A single Toast is reused and its text replaced, so rapid toggling shows only the latest
		// message rather than a queue of stale ones.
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
	 * Used from the context menu when settings cannot be written yet. OK opens the system
	 * write-settings screen for this package; the ringtone flow then continues in
	 * onActivityResult, and any other outcome clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void applyThemeColors(int color) {
		// -1 means no colour was given: the text colour of the toolbar theme is used, and without
		// such a theme iconColor keeps its current value, initially 0xDFFFFFFF.
		if (color == -1) {
			// No color specified, take it from the toolbar theme if there is one
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}

		// The indicators default to iconColor, and take the theme's secondary variant of it when a
		// toolbar theme exists, which is why shuffle and repeat appear dimmer when off.
		indicatorColor = iconColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);

		if (title != null) {
			title.setTextColor(iconColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(iconColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);

		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);

		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);

		if (totalTime != null) {
			totalTime.setTextColor(iconColor);
		}
	}

	/** Queue the selected track for setting as a ringtone in the background */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// The checks run in order: storage is mounted, a playlist exists, the index is valid, the
		// item is not a live stream, and, for a phone ringtone only, the device has telephony.
		// Each failure ends with its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedTrack;

				if (playlist.isValidIndex(trackIndex)) {
					selectedTrack = playlist.getItem(trackIndex);
				} else {
					selectedTrack = null;
				}

				if (selectedTrack != null) {
					if (selectedTrack.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the item, the playlist's asset folder and the
					// RingtoneManager type; it answers with the broadcasts SetRingtoneReceiver
					// listens for.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", selectedTrack);
					intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set first, so the playlist's current item is correct even when no
			// service is bound and nothing else happens.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();

		// Playback is requested only when the adapter has an item at that index and the service is
		// known.
		if ((playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null) != null
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// Playback starts at position 0 with auto-resume off.
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forgetting the title view makes the next setTrackTitle look it up again.
			titleView = null;

			// startService has already been sent; if no binding exists, one is requested as well,
			// and the UI is updated later by onServiceConnected instead of now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/* Set the title text on the music controls panel */
	private void setTrackTitle(String string) {
		// statusText changes even if the view cannot be found, so comparisons against it follow
		// the latest requested title.
		statusText = string;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(string);
		}
	}

	/** Get the display name of a ringtone type, one of the RingtoneManager types */
	private String getRingtoneTypeName(int ringtoneType) {
		// The alarm type is checked first; any value other than the three RingtoneManager types
		// used here throws IllegalArgumentException.
		int nameStringResId;

		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameStringResId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameStringResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameStringResId = R.string.alarm_sound;
		}

		return getString(nameStringResId);
	}

	private static String getAnalyticsEvent() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// The intent uses the application context, so it does not depend on this activity
		// instance.
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193336.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio193336_PlaylistManager.class);
		// The manager receives a playlist with no tracks, carrying only this activity's name, id
		// and current modes; the tracks come from the four resource arrays in the intent.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio193336/playlist_61";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio193336_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio193336_track_files);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio193336_track_titles);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio193336_track_descriptions);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio193336_track_types);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not save again.
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED arrives, or an ERROR with ERROR_EXPANDING, or
		// onStop.
		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}

		// The adapter is created once and afterwards only given the new playlist, so its listeners
		// stay attached.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio193336));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The saved scroll position is reapplied after every refresh.
		restoreListScroll();

		// Auto-start waits for both a playlist and a service; whichever of this method or
		// onServiceConnected runs second performs it.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean servicePlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());

				// The && binds tighter, so playback starts when the service is stopped, or when
				// it is paused on a playlist that does not match ours. A service playing something
				// else is not interrupted. autoPlayTrack is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistMatch) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!pendingAutoStart) {
					return;
				}

				boolean servicePlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistMatch) {
					playTrack(0);
				}
			}

			// The auto-start request is dropped whether or not playback started.
			pendingAutoStart = false;
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat defaults live in this named file, separate from getPreferences, which
		// holds this activity's scroll position and player state.
		return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// A null comes back only when no preferences object exists, because a missing key reads as
		// OFF; in practice the playlist and service fallbacks are only used in that case.
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// As with repeat, a missing key reads as SEQUENTIAL, so null comes back only without
		// preferences.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/* Restore the previous scroll position */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			// Without a saved value, the list scrolls to row 0.
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/* Record the scroll position */
	private void saveListScroll() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is completely visible; row 0 is stored instead.
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						// Besides the scroll row, the player state name and current track index
						// are stored; onPause and the refresh menu item both call this.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private boolean isServicePlayingPlaylist() {
		// True whenever the service holds a playlist that matches this one, whatever its playback
		// state; most UI updates and broadcasts are gated on it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The write-settings dialog is only needed when this returns false.
	 */
	private boolean canWriteSettings() {
		// Writing was always allowed before M
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager, telephony is assumed; only PHONE_TYPE_NONE counts as having
		// none, which blocks setting a phone ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override protected final void applyColors(int backColor, int foreColor) {
		// A background of -1 keeps the layout's own colour, while the foreground is always passed
		// on, where -1 means it is taken from the theme.
		if (backColor != -1) {
			backgroundColor = backColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(foreColor);
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
	 * the item id carries the row position, which onContextItemSelected decodes. Invalid positions
	 * get no menu entries.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem itemAtPosition = playlist.getItem(position);

			if (itemAtPosition != null) {
				menu.setHeaderTitle(itemAtPosition.title);
				// Track info is offered only for a row that has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The phone ringtone entry also needs telephony, matching the check in setAsRingtone.
			if (showRingtoneItem && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationItem) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmItem) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareItem) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected final String getActivityType() {
		return "Audio";
	}

	@Override public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEvent();
		getString(R.string.Audio193336_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio193336");
	}

	@Override protected final String getActivityTitle() {
		return getString(R.string.Audio193336_activity_title);
	}

	@Override protected final boolean shouldShowAds() {
		// Ads are shown only when the shared gate allows them for the key "none".
		return adDisplayer.isEnabled(this, "none");
	}

	@Override protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override public final void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// resultCode is not consulted; the permission is checked directly. If it was granted and a
		// request is pending, the flow continues at the storage step; otherwise the request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Restart a pending ringtone operation
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Null views are ignored; every other click is dispatched by view id.
	 */
	@Override public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			// Play needs a known service; it hands over the playlist and plays its current index,
			// or index 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEvent();
				getString(R.string.Audio193336_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio193336");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause and stop are sent as service intents, and the UI follows through the
				// STATE_CHANGED broadcast.
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service is on this playlist it moves tracks itself; otherwise only the
			// activity's playlist index moves and the rows are redrawn, with no playback.
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The button toggles between the two shuffle modes, starting from the stored default.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycle through the repeat modes
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Each press advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for
			// example, from ONE_TRACK a press selects ALL_TRACKS.
			switch (repeatMode) {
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

	@Override public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Items without a position id go straight to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info only stores the item and shows the progress dialog; onPrepareDialog then
		// starts the fetch for it.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);

				if (selectedItem != null) {
					pendingTrackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		// Set when playback of the selected item was requested
		boolean played = false;

		// Groups 1 to 3 go through the write-settings check first, and then through the storage
		// permission step.
		switch (groupId) {
			case 1:
				if (showRingtoneItem) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (showNotificationItem) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (showAlarmItem) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (showShareItem) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);

						if (selectedItem != null) {
							String text = getNowPlayingText(selectedItem);
							// The fallback uses TrackLabels with selectedIndex, which stays -1
							// unless set elsewhere.
							String shareText = text.length() == 0
									? getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex))
									: text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					// Downloading with autoplay applies only to downloadable items that are not
					// live streams.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Each pending intent gets its own request code from RequestCodes, so the
						// load intent and the play intent are kept as separate pending intents.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
								Audio193336_PlaylistManager.getKeyPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
						}

						// The play intent carries a pending intent for loading the saved playlist,
						// together with this playlist's id and the manager's key prefix, so it can
						// be acted on without this activity.
						Intent loadIntent = Audio193336_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the same autoplay intent starts the service.
							if (cacheService != null) {
								cacheService.download(selectedItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}

							played = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// This is a plain download without autoplay; it goes through an intent
						// when the cache service is not bound.
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.startDownload(selectedItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				played = true;
				break;
			case 16:
				// Pause and stop act only on the row the service is currently on in this playlist;
				// any other row is ignored.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					// On the current row, playback seeks to 0 and the cached progress is cleared;
					// on other rows only the cached progress is reset, and only while the cache
					// service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}

						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null) {
						// Like downloads, deletion falls back to a DELETE intent when the cache
						// service is not bound.
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteItem(selectedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Only a download with autoplay, or a direct play, counts as a play for analytics.
		if (played) {
			getAnalyticsEvent();
			getString(R.string.Audio193336_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio193336");
		}

		return true;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio193336_activity_title);

		// After inflation, the ViewStub's id of music_controls belongs to the inflated layout,
		// because setInflatedId(View.NO_ID) keeps the layout's own id. applyColors
		// finds the controls by that id.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);

			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list view and its layout manager are set up before any playlist is built, because
		// refreshPlaylistAdapter and restoreListScroll use them.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// True if a track info dialog is shown or being prepared
		boolean trackInfoPending;

		// Restores the dialog contents, the title, the refresh flags and expandability; a pending
		// track info item also counts as track info in progress.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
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

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			// The saved value takes precedence over the intent extra, so once auto-play has been
			// consumed and saved as -1, recreating the activity does not start playback again.
			autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1));
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoStart = false;

		// While the manager is idle, an expandable playlist is requested from it, and a fixed one
		// is built at once from the resource arrays and shown.
		if (!Audio193336_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio193336_track_types, R.array.Audio193336_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// Don't reload while track info is shown, it could orphan the shown item
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio193336/playlist_61";
				playlistBuilder = playlistBuilder.addTracks(this,
						R.array.Audio193336_track_files,
						R.array.Audio193336_track_titles,
						R.array.Audio193336_track_descriptions,
						R.array.Audio193336_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.id = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, its broadcast will deliver the playlist; only the flags
			// are restored, and the animation resumes if it is expanding.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio193336_track_types, R.array.Audio193336_track_files);
			}

			if (Audio193336_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Default theme colors
		applyThemeColors(-1);
	}

	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it, and so the scroll
				// position can be saved.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public final void onClick(DialogInterface dialogInterface, int which) {
								// Closing the dialog either way clears the flag, so it is not
								// rebuilt after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public final void onCancel(DialogInterface dialogInterface) {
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
					@Override public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the running fetch; the dialog is
						// removed so the next request builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned as an action with its icon, or removed when sharing is off.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a refresh requested before the
		// menu existed starts its animation here.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override public void onDestroy() {
		// The blinker and any running fetch are stopped, and the service reference is dropped,
		// before the base class is destroyed.
		if (blinker != null) {
			blinker.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		if (id == R.id.goto_current_track) {
			// This item always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved first, so the list returns to the same row after the
			// expanded playlist replaces the adapter's content.
			saveListScroll();
			expandPlaylist();
			getAnalyticsEvent();
			getString(R.string.Audio193336_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio193336");
			Analytics.logDetail("Audio", "Refresh", null);
			handled = true;
		} else if (id == R.id.repeat_mode_all) {
			// The repeat items count as handled only when a playlist exists; otherwise the base
			// class receives them.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			String title = "";

			// The share text comes from the service's title (unless it is the placeholder) plus
			// the URL of a playable item. It falls back to the playlist's current item, then to
			// the TrackLabels text.
			if (audioService != null && audioService.isPrepared()) {
				String serviceTitle = audioService.getNowPlayingText();

				if (serviceTitle != null && serviceTitle.length() > 0
						&& !serviceTitle.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, serviceTitle);
				}

				AudioItem currentAudioItem = audioService.getCurrentItem();

				if (currentAudioItem != null && currentAudioItem.hasShareableUrl()) {
					// Add the URL to the title
					if (title.length() > 0) {
						title = title + " ";
					}

					title = title + currentAudioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = getNowPlayingText(playlist.getCurrentItem());
			}

			// An empty result falls back to the listening_to text with the TrackLabels label for
			// selectedIndex.
			String shareText = title.length() == 0
					? getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex))
					: title;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override public void onPause() {
		super.onPause();
		// Saving here keeps the scroll row, player state and current track even if the activity is
		// not resumed again.
		saveListScroll();
		retainingInstance = false;
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// onPrepareDialog runs on every showDialog, so each showing fills the views from the
		// current fields, and each progress dialog starts a new fetch.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null) {
					// An empty title shows the track_has_no_title text instead.
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				/* Artist */
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Each section, including its heading and divider, is shown only when its text is
				// non-empty, so a stream shows only the title, status block and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				/* Album */
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				/* Year */
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				/* ShoutCast */
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				/* Description */
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Restore the saved scroll position
							scrollView.post(new Runnable() {
								@Override public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item comes from the context menu, or from the saved state after recreation.
			AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream fetches its status page unless this URL failed last time; in
					// that case the dialog shows the item without metadata at once.
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MediaTrackInfoCallback callback = new MediaTrackInfoCallback(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					showTrackInfoResult(item, TrackMetadata2.empty());
					return;
				}

				pendingTrackInfoItem = item;
				FileTrackInfoCallback callback = new FileTrackInfoCallback(this, item);

				// Assets are read through a file descriptor, and any other URI through
				// FileInfoTask; both report to the same FileTrackInfoCallback.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;

					try {
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "audio" and URI "a.mp3" give "audio/a.mp3", and an
						// empty or missing folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							handler.post(new InfoErrorRunnable(this, item));
						}

						return;
					}
				}

				FileInfoTask task = new FileInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no item, the progress dialog is closed with a toast.
			if (handler != null) {
				handler.post(new MissingTrackInfoRunnable(this));
			}

			Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null) {
				// The submenu checks reflect the stored defaults, so they match what the indicator
				// buttons show.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
				int checkedId = R.id.repeat_mode_off;

				switch (repeatMode) {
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

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Codes 1 to 3 are the ringtone types requestStoragePermission used; an empty result
		// array, which means the request was cancelled, does nothing.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared in every case, including codes the base class handled.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: EXPANDED expands again, SAVED reloads with a
		// one-day age limit, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio193336_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		// onPause resets this flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the auto-play index as it stands, usually -1 after use, is what stops a recreated
		// activity from auto-playing again.
		outState.putInt("AutoPlayTrack", autoPlayTrack);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Keep the scroll position of the track info dialog
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override public void onStart() {
		super.onStart();
		// The player type preference is read again each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// The flags keep one pair of bind requests per start; both services are bound together,
		// and onStop unbinds them together.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The audio service is bound with a START intent; the cache service is bound beside
			// it, so downloads and deletions can be called on it directly.
			Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound beside it, so downloads and deletions go to it directly.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are created and registered only when absent; onStop unregisters them and
		// sets them back to null for the next start.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.solsarix.bible.luther.Audio193336.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193336.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solsarix.bible.luther.Audio193336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solsarix.bible.luther.Audio193336.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The panel is refreshed now from whatever is known; onServiceConnected refreshes it again
		// once the service arrives.
		updatePlaybackUi();
	}

	@Override public void onStop() {
		super.onStop();

		// An expandable playlist is saved when leaving, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio193336_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding is read before the flags are reset, so a bind that was requested but
		// never connected is still undone. The cache service, bound in the same step, is unbound
		// in that case too.
		boolean bindPending = serviceBinding;
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound || bindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister since the activity is not visible
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views may be invalid by the time they are referenced again
		titleView = null;
		seekBar = null;
		// The refresh animation stops, and its pending flag is cleared, while the activity is
		// hidden.
		stopRefreshAnimation();
	}

	@Override protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager: a load or expand result replaces the activity's
		 * playlist, a failed load falls back to expanding from resources, and an ERROR with
		 * ERROR_EXPANDING stops the animation.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solsarix.bible.luther.Audio193336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist is replaced, against the old playlist: the
				// service follows the new one only if it has no playlist or was on this one. For
				// example, a service playing another list keeps it.
				boolean syncPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored defaults are applied to the loaded playlist, so the modes persisted
				// by setShuffleMode and setRepeatMode survive a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio193336_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylistState(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// The loaded playlist is saved straight back through the manager.
					savePlaylist();

					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

				return;
			}

			if ("com.solsarix.bible.luther.Audio193336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing to load, the playlist is built again by expanding it from the
				// resource arrays.
				expandPlaylist();
				return;
			}

			if ("com.solsarix.bible.luther.Audio193336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio193336_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylistState(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();

					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The animation stops even when no expanded playlist was delivered.
				stopRefreshAnimation();
				return;
			}

			// The condition reduces to action being ERROR; a PLAYLIST_SAVED broadcast changes
			// nothing here.
			if (!"com.solsarix.bible.luther.Audio193336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.solsarix.bible.luther.Audio193336.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws IllegalArgumentException for a status text that is not a
					// PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the service's broadcasts in the panel, but only while the service is on this
		 * playlist; broadcasts about any other playlist are dropped.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServicePlayingPlaylist()) {
				return;
			}

			if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
				intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and resets the time; Stopped resets everything
				// and blanks any real title; Playing refreshes the whole panel; Paused shows play
				// and starts blinking.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// The rows are redrawn after every state change, so the row for the current track
				// reflects the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

				return;
			}

			if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track placeholder. A real text is blanked while the
				// service is stopped and a non-placeholder title is already shown.
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}

				setTrackTitle(title);
				return;
			}

			// The condition reduces to action being ERROR; a TRACK_CHANGED broadcast leaves the
			// panel as it is.
			if (!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)
					&& "com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Brings the cache state of the playlist items in line with the cache files and the player */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before the task is executed, because doInBackground reads the playlist
		 * and both services through it.
		 */
		Audio193336 activity;

		@Override protected final Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			boolean syncNeeded = false;

			// Nothing is synced without a playlist or a bound cache service, and the result is
			// then false.
			if (playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the empty item stands in, and
					// playlistMatch also keeps the current-item branch below from running.
					AudioItem currentAudioItem = playlistMatch
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					syncNeeded = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String itemUrl = audioItem.uri;
							boolean currentAudioItemMatches = audioItem.isSameAs(currentAudioItem);

							if (activity.cacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

								// A downloaded flag is cleared when caching is off or the file is
								// gone; an item in the DOWNLOADED state without the flag gains it
								// if its file exists, and otherwise falls back to NONE.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(itemUrl, false);
										syncNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(itemUrl, true);
									} else {
										activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
									}

									syncNeeded = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued items are downloaded only with auto-download on, and only
								// when they are downloadable and not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.startDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playlistMatch || !currentAudioItemMatches)) {
									activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
									syncNeeded = true;
								}
							}

							// The current audio item
							if (playlistMatch && currentAudioItemMatches) {
								CacheItem.CacheState newState;

								// The item the service is on becomes STREAMING or PLAYING while
								// playing, or PAUSED while paused; in any other service state it
								// is left unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}

									newState = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setItemState(itemUrl, newState);
								syncNeeded = true;
							}
						}
					}
				} else {
					// Without the audio service, only the downloaded flag and the DOWNLOADED state
					// are reconciled with the files; playback states are not touched.
					int count = activity.playlist.size();
					syncNeeded = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String itemUrl = audioItem.uri;

							if (activity.cacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									activity.cacheService.setItemDownloaded(itemUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(itemUrl, true);
									} else {
										activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
									}
								}

								syncNeeded = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// The result reports whether any cache entry was changed, so onPostExecute can decide
			// whether to redraw the rows.
			return syncNeeded;
		}

		@Override protected final void onCancelled() {
		}

		@Override protected final void onPostExecute(Object result) {
			Boolean syncNeeded = (Boolean)result;

			// The rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && syncNeeded && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives a stream's status for the item it was created for.
	 */
	static final class MediaTrackInfoCallback implements MediaCallbacks.Listener {
		/**
		 * Holds the activity that asked and the item the fetch was made for, so the result is
		 * shown for that item even if the selection has changed since.
		 */
		final Audio193336 owner;
		final AudioItem item;

		MediaTrackInfoCallback(Audio193336 audio193336, AudioItem audioitem) {
			owner = audio193336;
			item = audioitem;
		}

		@Override
		public final void onMetadata(TrackMetadata2 trackmetadata2)
		{
			// showTrackInfoResult posts the dialog work to the activity's handler.
			owner.showTrackInfoResult(item, trackmetadata2);
		}

		@Override
		public final void onError(String streamUrl, int code)
		{
			// Only ERROR_NO_PAGE and ERROR_BAD_PAGE record the URL; every other code is ignored.
			if(code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
				owner.lastBadHtml = streamUrl;
			}
		}
	}

	/**
	 * Shows the tags read from an asset or a file.
	 */
	static final class FileTrackInfoCallback implements MetadataCallback {
		/**
		 * Called with the tags read for the item it was created for, and shows them directly in
		 * the dialog.
		 */
		final Audio193336 owner;
		final AudioItem item;

		FileTrackInfoCallback(Audio193336 audio193336, AudioItem audioItem) {
			owner = audio193336;
			item = audioItem;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata)
		{
			// The progress dialog is removed before the info dialog is shown, so the next request
			// builds a new progress dialog and starts a new fetch.
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.resetTrackInfo();
			owner.trackInfoTitle = item.title;
			// Without metadata, artist, album and year are blank, and onPrepareDialog hides those
			// sections.
			if(metadata != null) {
				owner.trackInfoArtist = metadata.artist;
				owner.trackInfoAlbum = metadata.album;
				owner.trackInfoYear = metadata.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// Files have no stream status, so that section is always hidden.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// The views are updated before showingTrackInfo is set.
			owner.updateTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Shows the item without tags when its asset cannot be opened.
	 */
	static final class InfoErrorRunnable implements Runnable {
		/**
		 * Posted through the handler when the asset cannot be opened.
		 */
		final Audio193336 owner;
		final AudioItem item;

		InfoErrorRunnable(Audio193336 audio193336, AudioItem audioItem) {
			owner = audio193336;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			// Mirrors FileTrackInfoCallback with blank tags, so the dialog still shows the item's
			// title and description.
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.resetTrackInfo();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Closes the progress dialog with a toast when there is no item to describe.
	 */
	static final class MissingTrackInfoRunnable implements Runnable {
		/**
		 * Posted through the handler when no item was pending as the progress dialog was prepared.
		 */
		final Audio193336 owner;

		MissingTrackInfoRunnable(Audio193336 audio193336) {
			owner = audio193336;
		}

		@Override
		public final void run()
		{
			// The progress dialog is removed before the toast, so no spinner is left waiting for a
			// fetch that was never started.
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
