/*
 * Shows a playlist screen for the audio tracks listed in resource arrays, with play, pause,
 * previous, next, shuffle and repeat buttons, a seek bar and a per-track context menu for track
 * info, sharing, ringtones and cache actions. Playback runs in AudioService, which is bound in
 * onStart and unbound in onStop; the activity sends it action intents and hears back about state,
 * position and now-playing text through local broadcasts handled by AudioServiceReceiver. An
 * expandable playlist is loaded, expanded and saved by the playlist manager service: results
 * arrive at PlaylistManagerReceiver, and the playlist object itself passes through the manager's
 * static current-playlist slot. A plain playlist is built straight from the arrays in onCreate.
 * Shuffle and repeat modes live in shared preferences and are copied onto both the activity's
 * playlist and the service's, and isPlaybackActive decides whether the controls reflect and drive
 * the service at all.
 */
package com.solsarix.bible.luther;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Serves as the click listener for the control buttons and as the item click listener and context
 * menu creator for PlaylistAdapter, which is why setupAdapter passes this activity to the
 * adapter's constructor several times.
 */
public class Audio193342
		extends AndromoActivity
		implements View.OnClickListener,
						PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuCreator
{
	/**
	 * File name that the playlist manager loads from and saves to. loadPlaylist, savePlaylist and
	 * expandPlaylist send it as the FILENAME extra, and the download-then-play menu action passes
	 * it to createLoadIntent, so the service can reload the same file later.
	 */
	private static final String AudioPlaylist = "Audio193342_playlist.json";
	private static boolean autoScroll = true;
	/**
	 * Static, so every instance of this activity shares it and whatever it keeps survives
	 * re-creation; shouldShowAds asks it whether ads are shown.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/**
	 * Group ids for the context menu. onCreateItemContextMenu adds each entry with one of these as
	 * its group and the track position as its item id, and onContextItemSelected switches on the
	 * group and reads the position back from the item id, so no selection state has to be stored
	 * between the two calls.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Dialog ids for showDialog and removeDialog. Showing GETTING_TRACK_INFO_DIALOG makes
	 * onPrepareDialog start the lookup; TRACK_INFO_DIALOG displays the result from the track
	 * fields below.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * These three codes are used as permission request codes and as the stored
	 * pendingPermissionType; requestWriteStoragePermission and onRequestPermissionsResult map each
	 * one to a RingtoneManager type.
	 */
	private static final int REQUEST_CODE_WRITE_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_WRITE_ALARM_SOUND = 3;

	// Fields containing service instances
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy; most uses check it for null
	 * or go through isPlaybackActive, which does.
	 */
	private AudioService audioService;
	/**
	 * Together with serviceBindRequested this decides whether onStart binds and whether onStop
	 * must unbind.
	 */
	private boolean serviceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the track info dialog; saved and restored so the
	 * dialog reopens at the same place after re-creation, and reset to 0 whenever new info is
	 * shown.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown in the track info dialog. showTrackInfo or the metadata callback set them,
	 * onSaveInstanceState saves them and onCreate restores them, so a re-created activity can fill
	 * the dialog again without a new lookup.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose track info is being fetched. It is set when the lookup starts and cleared when
	 * the info is shown or the progress dialog is cancelled; it is saved as a parcelable, so after
	 * re-creation onCreate treats a lookup as still pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task; cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Url of the last stream whose status page was reported bad or missing; isNewBadHtml compares
	 * against it so that stream is not queried again. It is volatile, so a write from one thread
	 * is seen by reads on another, and it is kept in the saved instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Computed from the track arrays in onCreate. When true the playlist is handled by the
	 * playlist manager: it is saved in onStop and reloaded or expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, a bound service starts track 0 from setupAdapter or audioConnection, either of
	 * which clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, kept only when needRefresh is set; while it is null, startRefreshProgress
	 * defers through startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh entry stays in the options menu; saved across re-creation.
	 */
	private boolean needRefresh;

	/**
	 * True while the track info dialog is meant to be up; the OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. The service's copy can replace it in onServiceConnected when both
	 * are the same list, and the manager's playlist replaces it when a load or expansion finishes.
	 */
	private Playlist playlist;
	private PendingTask trackInfoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private CacheSyncTask cacheTask;

	private boolean serviceBindRequested;
	/**
	 * Index passed to TrackLabels.getLabel for the fallback share text when a track gives no
	 * description.
	 */
	int currentIndex = -1;

	/**
	 * Remember which ringtone type and track a permission request is for, across dialogs and
	 * system screens; -1 means none. They are reset once the request completes, is declined or is
	 * cancelled.
	 */
	private int pendingPermissionType = -1, pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private android.widget.Toast toast = null;

	/**
	 * Accent and secondary colours start as 0xdfffffff until applyThemeColors sets them from the
	 * theme or from applyColors.
	 */
	private int controlsColor, accentColor = 0xdfffffff, secondaryColor = 0xdfffffff;

	// These flags choose which context menu commands are shown.
	private boolean ringtoneEnabled = false;
	/**
	 * Like ringtoneEnabled, these gate both the creation of the context menu entries and their
	 * handling in onContextItemSelected, so disabling one hides the entry and ignores a stale
	 * selection.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * When set, the share entry of the options menu is always shown as an action with an icon;
	 * otherwise it is removed.
	 */
	private boolean shareAsAction = true;

	/**
	 * Phase of the paused-time blink, flipped on each blinkHelper tick.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the main
	 * thread; showTrackInfo and onPrepareDialog use it for dialog work.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation at creation, read in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track to play once both the playlist and the service are ready, taken from the AutoPlayTrack
	 * extra or saved state; -1 means none. setupAdapter or audioConnection consumes it, whichever
	 * runs with the service bound.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text passed to setTrackTitle. updateControls uses it to decide whether the service's
	 * now-playing text may replace the title, and it is saved across re-creation.
	 */
	private String statusText;

	/**
	 * Shows progress by expanding the refresh item's action view. Before the options menu exists
	 * the request is only remembered, and onCreateOptionsMenu calls this again once the item is
	 * found.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapsing the action view ends the progress display; clearing the flag stops a deferred
	 * start from showing progress later.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	// Updates screen controls.
	private void updateControls() {
		// Update time controls
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Nothing is updated when the layout has no seek bar.
		if (seekBar != null) {
			// With no service, or with the service playing another playlist, the controls show an
			// idle state: disabled bar, play button, 0:00 times, the no_track title, and a redrawn
			// list so no row looks active.
			if (audioService == null || !isPlaybackActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayingControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				// Only a prepared player has a duration; until then the bar stays enabled but at
				// 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when the status is empty or still
					// no_track, or when the title view has not been looked up since onStop or
					// playTrack cleared it; an error message set by the receiver therefore stays
					// visible.
					if (trackTitleView == null || statusText == null ||
									statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPos = audioService.getCurrentPosition();
					String currentPosString;
					// The service reports -1 when it has no position, which is shown as 0:00 with
					// the bar at its start.
					if (currentPos == -1) {
						seekBar.setProgress(0);
						currentPosString = "0:00";
					} else {
						seekBar.setProgress(currentPos);
						currentPosString = TimeFormatter.format(currentPos);
					}
					setCurrentTime(currentPosString);
					int duration = audioService.getDuration();
					String durationString;
					if (duration == -1) {
						durationString = "0:00";
					} else {
						durationString = TimeFormatter.format(duration);
					}
					setTotalTime(durationString);
					// Starts the once-a-second progressUpdater loop, which keeps reposting itself
					// while the service reports playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each call. Only changes made by the user seek, and
				// only when this playlist is the one playing; the time label follows the drag as
				// long as a service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean userChange ) {
						if (!userChange) return;
						if (audioService != null) {
							if (isPlaybackActive()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar ) { }
					@Override
					public void onStopTrackingTouch( SeekBar seekBar ) { }
				});
				// Shows pause while playing and play otherwise, after setPlayingControls has also
				// checked isPlaybackActive.
				setPlayingControls(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot, not through the
	 * intent, so the slot must be set before startService; the intent carries only the action and
	 * the file name.
	 */
	private void savePlaylist() {
		// Start an intent to save the playlist
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193342.PlaylistManager.action.SAVE",
						null,
						this,
						Audio193342_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", AudioPlaylist);
		Audio193342_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stopping the blink forces the time visible, because the timer may stop in its hidden phase.
	 */
	private void stopTimeBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text. For example, title "T", artist "A", album "B" and year "Y" give "T
	 * (A, B, Y)". With only album and year the result is "T (B, Y)", and with none it is just "T".
	 * A stream adds a space and its url. With no title only the url is used. A non-empty result is
	 * passed through R.string.listening_to.
	 */
	private String describeItem(AudioItem t) {
		String trackDesc = "";
		if (t != null) {
			String title = t.title;
			if (title != null && title.length() > 0) {
				String artist = t.artist;
				String album = t.album;
				String year = t.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Add artist, album, and year
				if (hasArtist || hasAlbum || hasYear) {
					trackDesc = title + " (";
					if (hasArtist) {
						trackDesc += artist;
						if (hasAlbum) {
							trackDesc += ", " + album;
						}
						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasAlbum) {
						trackDesc += album;
						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasYear) {
						trackDesc += year;
					}
					trackDesc += ")";
				} else {
					trackDesc = title;
				}

				boolean isStream = t.hasShareableUrl();
				if (isStream) {
					// Check whether we have title text
					if (trackDesc.length() > 0) trackDesc += " ";
					trackDesc += t.uri;
				}
			} else {
				// Without a title the uri alone is used, so an item with neither gives an empty
				// string, and the callers then fall back to a track label.
				String url = t.uri;
				if (url != null && url.length() > 0) {
					trackDesc = t.uri;
				}
			}
		}
		return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : trackDesc;
	}

	/**
	 * The manager receives the maximum age as an extra, and the outcome comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes one day, 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms, or 0 while track info is shown or pending; onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Start an intent to load the playlist
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193342.PlaylistManager.action.LOAD", null, this, Audio193342_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", AudioPlaylist);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Fills in the track info fields and shows the track info dialog.
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
		// Clearing the task and the pending item first keeps a later re-creation from restarting
		// the lookup. The dialog work is posted to the main-thread handler, so it runs there
		// whichever thread delivers the metadata.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is removed first so that the info dialog replaces it.
				removeDialog(GETTING_TRACK_INFO_DIALOG);
				String sep = System.getProperty("line.separator");
				String shoutcastText = "";

				// Info equal by reference to TrackMetadata2.empty() is treated like null: only the
				// item's title and description are shown.
				if (info != null && info != TrackMetadata2.empty()) {
					// A non-empty song title from the stream goes below the item title after a
					// blank line; for example "News" and "Headline" give "News", two line
					// separators, then "Headline".
					if (info.getSongTitle().length() > 0) {
						trackTitle = item.title + sep + sep + info.getSongTitle();
					} else {
						trackTitle = item.title;
					}

					// A status of 0 is shown as offline and any other value as online. Lines for
					// current and unique listeners, peak, maximum and bitrate follow, each ended
					// by a separator except the bitrate line.
					int status = info.status;
					shoutcastText = getString((status != 0)
									? R.string.metadata_status_online
									: R.string.metadata_status_offline) + sep;
					shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
									+ sep;
					shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + sep;
					shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + sep;
					shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackTitle = item.title;
				}
				trackShoutcast = shoutcastText;
				// A stream lookup yields no tags, so artist, album and year are cleared and their
				// sections are hidden in the dialog.
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
				Analytics.logDetail("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with the accent colour; SEQUENTIAL and
	 * any other mode set the plain shuffle drawable tinted with the secondary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) return;
		int color;
		switch (shuffleMode) {
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = secondaryColor;
			break;
		case SHUFFLE:
			color = accentColor;
			break;
		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Writes the mode to the activity's playlist, to the service's playlist, to the icon and to
	 * the PLAYLIST_MODE preference. getShuffleMode reads the preference first, so the stored value
	 * is what later screens and menus show.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
		// Set the mode in the playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Set the playlist to the shuffle order
				playlist.shuffle();
			}
		}
		// Set the mode in the audio service
		Playlist p;
		if (audioService != null) {
			p = audioService.getPlaylist();
		} else {
			p = null;
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			// The service's copy gets its own shuffle only when its order differs from the
			// activity's playlist's, which was already shuffled above.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist))) {
				// Create the shuffle mapping
				p.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// Save the shuffle mode to preferences
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously; its boolean result is not checked.
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * OFF shows the plain repeat drawable tinted with the secondary colour; ONE_TRACK shows the
	 * repeat-one drawable and ALL_TRACKS the plain one, both tinted with the accent colour by the
	 * filter set after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView == null) return;
		int color;
		switch (repeatMode) {
		case OFF:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = secondaryColor;
			break;
		case ONE_TRACK:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = accentColor;
			break;
		case ALL_TRACKS:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			color = accentColor;
			break;
		default:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The options menu passes a null message so no toast appears, while the repeat button passes
	 * one; the REPEAT_MODE preference written here is what getRepeatMode returns later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		// Set the mode in the audio service and the playlist
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		// Save the repeat mode to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a back press
	 * or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
					DialogInterface.OnClickListener listener,
					DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible. isPlaying is combined with isPlaybackActive, so
	 * playback of another playlist shows the play button on this screen.
	 */
	private void setPlayingControls(boolean isPlaying) {
		// Update the playing and paused buttons
		isPlaying = isPlaying && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Checks whether a cached file exists for the given cache file name.
	private boolean cacheFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// service's path for the name is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
						&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * True when the url differs from the last stream that failed; a null url gives false. For
	 * example, after a failure on url U, U gives false and any other url gives true, so only U is
	 * answered from the item alone.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null ? !url.equals(lastBadHtml) : false);
	}

	/**
	 * Type and index are stored first, because the permission result arrives only with its request
	 * code. There are three paths: permission missing with a rationale to show leads to a confirm
	 * dialog and then a request; permission missing without one requests it at once; permission
	 * held sets the sound now and clears the pending values.
	 */
	private void requestWriteStoragePermission(int ringtoneType, int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending ringtone type, which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Audio193342.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Any answer except OK drops the pending request, so a later
								// permission result does nothing.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// With the permission already held, the request code picks the RingtoneManager type;
			// any other code does nothing but still clears the pending values.
			switch (ringtoneType) {
			case REQUEST_CODE_WRITE_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_WRITE_NOTIFICATION_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_WRITE_ALARM_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it; null or empty messages are ignored.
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
	 * Used when canWriteSettings is false, which happens only on API 23 and up. After the user
	 * confirms, the system screen for this package opens, and onActivityResult continues with the
	 * storage permission step using the stored type and index.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
									startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
	}

	/**
	 * The view is looked up once and cached; without it the call does nothing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	/**
	 * An accentColor of -1 means the toolbar theme's text colour is used; if the theme attribute
	 * does not resolve to a resource (0), the accent stays as it was. The secondary colour is
	 * derived from the toolbar theme and the accent, or equals the accent when there is no theme.
	 * Buttons and time labels get the accent and the shuffle and repeat icons the secondary
	 * colour, which updateShuffleIcon and updateRepeatIcon later adjust per mode.
	 */
	private void applyThemeColors(int accentColor) {
		int resId;
		// Set the accent color to the toolbar theme's color if necessary
		if (accentColor == -1) {
			resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		// Derive the secondary color from the toolbar theme's background
		this.secondaryColor = this.accentColor;
		resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, resId);
			this.secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, this.accentColor);
		}

		// Apply color filters to the control buttons
		ImageView playview = (ImageView) findViewById(R.id.play);
		if (playview != null) playview.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseview = (ImageView) findViewById(R.id.pause);
		if (pauseview != null) pauseview.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(this.accentColor);
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) currentView.setTextColor(this.accentColor);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) totalView.setTextColor(this.accentColor);
	}

	// Sets the selected track as ringtone, notification sound or alarm sound.
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks run in order, each with its own message: storage mounted, a playlist, a valid
		// index, not a live stream, and, for TYPE_RINGTONE only, a phone radio. The work itself is
		// done by SetRingtoneService, which receives the item, the playlist folder and the type.
		if (!storageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		} else {
			item = null;
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
			return;
		}
		// A device without a phone radio cannot take a ringtone, but notification and alarm sounds
		// are still allowed.
		if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	// Returns the display name for a ringtone type: Ringtone, Notification sound, etc.
	private String ringtoneTypeName(int ringtoneType) {
		// Any other type throws IllegalArgumentException; every caller here passes one of the
		// three RingtoneManager constants.
		int resId;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private static String eventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Starts a PlaylistManager intent to expand the playlist
	private void expandPlaylist() {
		// A playlist without tracks, carrying the stored modes and this class name as id, is put
		// into the manager's static slot. The intent carries the resource ids of the four track
		// arrays for the manager to fill it from and asks for a save afterwards. The result comes
		// back as PLAYLIST_EXPANDED or as ERROR, and the refresh progress shows until then.
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193342.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio193342_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio193342/playlist_65";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist playlist = builder.build();
		Audio193342_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193342_track_files );
		intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193342_track_titles );
		intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193342_track_descriptions );
		intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193342_track_types );
		intent.putExtra( "com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", AudioPlaylist );
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * The adapter is created once, with this activity as its listeners; later calls only give it
	 * the new playlist. The saved scroll position is then restored and any pending auto-play is
	 * started.
	 */
	private void setupAdapter() {
		final RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio193342);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// Start a pending auto-play track
		Playlist playlist = this.playlist;
		if (playlist != null) {
			AudioService audioService = this.audioService;
			if (audioService != null) {
				// autoPlayTrack takes precedence over autoPlayPending. A stopped service starts
				// the track; a paused service starts it only when it holds another playlist, and a
				// playing service is left alone. The index is cleared whichever case ran, but
				// without a bound service nothing happens, leaving the request to
				// onServiceConnected.
				if (autoPlayTrack >= 0) {
					// Check whether the service already has this playlist
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(autoPlayTrack);
					} else if (audioService.isPaused()) {
						// Only replace a paused track from another playlist
						if (!isCurrent) {
							playTrack(autoPlayTrack);
						}
					}
					autoPlayTrack = -1;
				} else if (!autoPlayPending) {
					return;
				} else {
					// Check whether the service already has this playlist
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(0);
					} else if (audioService.isPaused()) {
						// Only replace a paused track from another playlist
						if (!isCurrent) {
							playTrack(0);
						}
					}
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Named preferences holding REPEAT_MODE and PLAYLIST_MODE; the list position is kept
	 * separately in getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The fallbacks to the playlist, the service and OFF apply only when loadRepeatMode returns
	 * null, which it does only when getPrefs returns null; otherwise the stored value, defaulting
	 * to OFF, is used.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing key gives OFF. A stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode value;
		if (prefs != null) {
			value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			value = null;
		}
		return value;
	}

	/**
	 * A missing key gives SEQUENTIAL; as in loadRepeatMode, an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode value;
		if (prefs != null) {
			value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			value = null;
		}
		return value;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, defaulting to 0, the top of the list.
	 */
	private void restoreListPosition() {
		// Restore saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);  // restore prev position
			}
		}
	}

	/**
	 * Stores the first completely visible row; NO_POSITION, which occurs for an empty list or when
	 * no row is fully visible, becomes 0. The player state and current track are written with it,
	 * and nothing is written without a layout manager.
	 */
	private void saveListPosition() {
		// Save current list position
		int index = 0;
		LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					Playlist playlist = this.playlist;
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Controls show and drive playback only when the bound service is working on the same list as
	 * this screen, so playback started elsewhere leaves them idle.
	 */
	private boolean isPlaybackActive() {
        return    audioService != null
               && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		// Below API 23 there is no separate write-settings permission, so this is true and the
		// request goes straight to the storage step.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhone() {
		// Determines if the device has phone hardware (for Wi-Fi-only devices)
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount gives false.
	 */
	private static boolean storageMounted() {
		boolean result = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			result = true;
		}
		return result;
	}

	// Hands the service's playlist state over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing changes.
		if (audioService == null || newPlaylist == null) return;
		Playlist current = audioService.getPlaylist();
		if (current != null) {
			Playlist.prepare();
			// When the service's playlist is not the activity's old one but is the same list, its
			// current position is carried over. If the service's current index points to an item
			// other than the one playing, the playing item is looked up in the new playlist, first
			// by item and then by uri. For example, a service playing item X at index 3, where X
			// sits at index 5 in the new list, keeps 3 when index 3 is X and otherwise moves to 5.
			if (!current.isIdentical(playlist)) {
				if (!current.isSamePlaylist(newPlaylist)) {
					// The service holds an unrelated playlist, so it keeps it and the new one is
					// not handed over.
					return;
				}
				int index = current.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						index = newPlaylist.indexOf(playingItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(playingItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new playlist takes the service's playback state and then becomes the service's
			// playlist, starting from position 0.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	@Override
	protected final void applyColors(int backgroundColor, int accentColor) {
		// A background of -1 leaves the controls' background unchanged; an accent of -1 lets
		// applyThemeColors take the colour from the toolbar theme.
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid position gives an empty menu. An item that cannot be read still offers the
		// enabled actions under a generic title, and the ringtone entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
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

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		playTrack(position);
		eventName();
		getString(R.string.Audio193342_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio193342");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio193342_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The gate is asked with the value "none".
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// The banner goes into contentAdLayout after the superclass has loaded its ads.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Background thread CacheSyncTask. Checks music cache to see if all files are downloaded and restarts queued downloads.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * doInBackground reads the playlist and both services through this reference.
		 */
		Audio193342 activity;

		/**
		 * Runs on a background thread and reconciles each item's cache record with the files on
		 * disk and with the player. It returns TRUE when any record changed, so onPostExecute
		 * redraws the list, and a cancel ends the loop between items.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = this.activity.playlist;
			if (playlist != null && this.activity.audioCacheService != null) {
				// Go through the playlist and update cache statuses
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				AudioService audioService = this.activity.audioService;
				if (audioService != null) {
					boolean isCurrent = this.activity.playlist.isSamePlaylist(
									audioService.getPlaylist());
					AudioItem currentItem;
					// When another playlist is playing, the empty item stands in as current, so no
					// row here matches it.
					if (isCurrent) {
						currentItem = audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = this.activity.playlist.size();
					String url;
					CacheItem cacheItem;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) continue;
						url = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (this.activity.audioCacheService.hasItem(url)) {
							cacheItem = this.activity.audioCacheService.getItem(url);
							// A record flagged as downloaded whose file is missing, or any such
							// record while caching is disabled, loses the flag.
							if (cacheItem.downloaded) {
								// Verify that the file exists
								boolean cacheFileExists = (cachingEnabled) &&
												(this.activity.cacheFileExists(cacheItem.fileName));
								if (!cacheFileExists) {
									this.activity.audioCacheService.setItemDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Verify that the file exists
								boolean cacheFileExists = (cachingEnabled) &&
												(this.activity.cacheFileExists(cacheItem.fileName));
								if (cacheFileExists) {
									this.activity.audioCacheService.setItemDownloaded(url, true);
								} else {
									this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto download on, queued items that are downloadable and not
							// live streams are started. A record still showing PLAYING or
							// STREAMING for an item not playing here is set to STOPPED.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								// Download the item if it's not a live stream
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									this.activity.audioCacheService.startDownload(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
															cacheState == CacheItem.CacheState.STREAMING) &&
											(!isCurrent || !isCurrentItem)) {
								this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's record follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused, and unchanged when stopped.
						if (isCurrent && isCurrentItem) {
							// Update the current item
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
								} else {
									this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run, and play states are left as they
					// are.
					int count = this.activity.playlist.size();
					String url;
					CacheItem cacheItem;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) continue;
						url = item.uri;
						if (this.activity.audioCacheService.hasItem(url)) {
							boolean cached = false;
							cacheItem = this.activity.audioCacheService.getItem(url);
							if (cacheItem.downloaded) {
								// Verify that the file exists
								boolean cacheFileExists = (cachingEnabled) &&
												(this.activity.cacheFileExists(cacheItem.fileName));
								if (!cacheFileExists) {
									this.activity.audioCacheService.setItemDownloaded(url, false);
									cached = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Verify that the file exists
								boolean cacheFileExists = (cachingEnabled) &&
												(this.activity.cacheFileExists(cacheItem.fileName));
								if (cacheFileExists) {
									this.activity.audioCacheService.setItemDownloaded(url, true);
								} else {
									this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								cached = true;
							}
							if (cached) {
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread; the list is redrawn only when the task was not cancelled
			// and something changed.
			if (isCancelled() || !((Boolean) result).booleanValue()) {
				// do nothing
			} else {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//  Broadcast receiver to receive audio service updates.
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped while the service plays another playlist, so playback started
			// elsewhere does not move this screen's controls.
			if (!isPlaybackActive()) return; // If not the active player, ignore
			if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
				intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state;
				// valueOf throws when the state extra is missing or not a constant name.
				state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// The pause button shows from the start of preparing, and the bar and time return
				// to zero until playback begins.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayingControls(true);
					stopTimeBlink();
					// Reset progress bar until it is ready to start playing
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Playing:
					// updateControls sets the duration and restarts the once-a-second progress
					// updates.
					updateControls();
					setPlayingControls(true);
					stopTimeBlink();
					break;
				case Paused:
					// While paused, the current time blinks until playback resumes or stops.
					setPlayingControls(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				case Stopped:
					if (Audio193342.this.seekBar == null) {
						Audio193342.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (Audio193342.this.seekBar != null) {
						Audio193342.this.seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					setPlayingControls(false);
					stopTimeBlink();
					// A stopped player clears the title to empty unless it already shows no_track,
					// so the previous track's name does not stay up.
					if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// The list is redrawn after each state change so that rows reflect the current
				// item and state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the bar and the time label even while paused.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackDesc = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, any other text is blanked unless the
				// title already reads no_track, matching the Stopped case above.
				if (trackDesc == null || trackDesc.length() == 0) {
					trackDesc = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped &&
									statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
						trackDesc = "";
					}
				}
				Audio193342.this.setTrackTitle(trackDesc);
			} else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
				// The error becomes the status text, so updateControls does not overwrite it with
				// the now-playing text.
				if (error != null) setTrackTitle(error);
			}
		}
	}

	// Broadcast receiver to receive playlist manager updates.
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The playlist itself is taken from the manager's static slot; the broadcast only says
			// which step finished.
			if ("com.solsarix.bible.luther.Audio193342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check whether the service is bound and has no other playlist
				boolean isCurrent = audioService != null &&
								(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the replacement so the stored preferences, not the loaded
				// file, decide them.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// if the playlist is new, replace any existing playlist
				Playlist p = Audio193342_PlaylistManager.getCurrentPlaylist();

				// An empty slot leaves the current playlist and controls untouched.
				if (p != null) {
					playlist = p;

					// Apply the preferred repeat/shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Create the view adapter.
					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the playlist
					savePlaylist();

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();

					// Start blinking the current time if playback is paused
					if (audioService != null && isPlaybackActive()) {
						AudioService.PlaybackState serviceState = audioService.getState();
						if (serviceState == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.solsarix.bible.luther.Audio193342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start an intent to expand the playlist
				expandPlaylist();
			} else if ("com.solsarix.bible.luther.Audio193342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Saved playlist has been replaced with expanded version
				// Check whether the service is bound and has no other playlist
				boolean isCurrent = audioService != null &&
								(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// if the playlist is new, replace any existing playlist
				final Playlist p = Audio193342_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					// Apply the preferred repeat/shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Create the view adapter
					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshProgress();
			} else if ("com.solsarix.bible.luther.Audio193342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.solsarix.bible.luther.Audio193342.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING ends the refresh progress; an unknown status name makes
					// valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Broadcast receiver to receive media/ringtone updates.
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Broadcast Receiver that receives updates from the AudioCacheService.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		// Called when the connection is made.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service object comes from the binder's serviceRef and may be null, which the
			// checks below handle.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed as soon as the service is known.
			updateControls();

			if (audioService != null && isPlaybackActive()) {
				AudioService.PlaybackState serviceState = audioService.getState();
				if (serviceState == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}

			// If the playlist is new, replace any existing playlist
			Playlist p = playlist;
			if (p != null && audioService != null) {
				Playlist t = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this playlist without
				// auto-resume. A service already holding the same list keeps its own copy, which
				// becomes this activity's playlist and the adapter's data, so both work on one
				// object.
				if (t == null || t.size() == 0) {
					// The audio service doesn't have a playlist. Set it to the new one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(t)) {
						// The audio service has the same playlist, so use its copy
						playlist = t;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(t);
					}
				}

				// Start playing a pending selected track
				if (autoPlayTrack >= 0) {
					// As in setupAdapter, this plays only if the service is stopped, or paused on a
					// different playlist. playTrack does nothing without an adapter, yet the pending
					// flags are cleared either way.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Track 0 starts without the checks used for autoPlayTrack, whatever the
					// service is doing.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are updated after the connection because getShuffleMode and getRepeatMode
			// can fall back to the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Called when the service connection is broken.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Called when the connection is made.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Selects the shared cache file and then calls mergeAndDelete with this screen's own
			// cache file name.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio193342_cache.dat");
		}

		// Called when the service connection is broken.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Each tick flips the time label between visible and invisible; stopTimeBlink ends the
			// loop and leaves it visible.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkVisible = !timeBlinkVisible; //toggle for next iteration
			}
		}
	});

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After returning from the write-settings screen, a granted permission moves on to the
		// storage permission step with the stored request; otherwise the request is dropped. The
		// result code is not read, because canWriteSettings checks the permission itself.
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1) {
					if (pendingTrackIndex != -1) {
						requestWriteStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				}
			} else {
				pendingPermissionType = -1 ;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(android.view.View v) {
		if (v == null) return;
		int btnId = v.getId();
		if (btnId == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service, replacing any other, and asks it to
				// play the playlist's current index.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackNum = 0;
				if (playlist != null) trackNum = playlist.getCurrentIndex();
				intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackNum);
				intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventName();
				getString(R.string.Audio193342_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio193342");
			}
		} else if (btnId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (btnId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (btnId == R.id.prev) {
			// Previous and next drive the service only when it plays this list; otherwise they
			// just move the playlist's cursor and redraw the list without starting playback.
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (btnId == R.id.next) {
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (btnId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			switch (shuffleMode) {
			case SEQUENTIAL:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				break;
			case SHUFFLE:
			default:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}
		} else if (btnId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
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

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu; -1 goes to the
		// superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();

		Intent intent;
		switch (groupId) {
		case CONTEXT_MENU_RINGTONE:
			// Setting a sound first gets the write-settings permission where needed, then the
			// storage permission, and finally calls setRingtone.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(REQUEST_CODE_WRITE_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_WRITE_RINGTONE, trackIndex);
				}
			}
			break;
		case CONTEXT_MENU_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(REQUEST_CODE_WRITE_NOTIFICATION_SOUND, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_WRITE_NOTIFICATION_SOUND, trackIndex);
				}
			}
			break;
		case CONTEXT_MENU_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(REQUEST_CODE_WRITE_ALARM_SOUND, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE_WRITE_ALARM_SOUND, trackIndex);
				}
			}
			break;
		case CONTEXT_MENU_SHARE:
			if (shareEnabled) {
				String title = "";
				intent = null;
				if (playlist != null) {
					AudioItem t = playlist.getItem(trackIndex);
					if (t != null) {
						// describeItem's text is shared; when it is empty a track label is used
						// instead.
						title = describeItem(t);
						if (title.length() == 0) {
							title = getString(R.string.listening_to,
											TrackLabels.getLabel(this, currentIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case CONTEXT_MENU_TRACK_INFO:
			if (playlist != null) {
				final AudioItem t = playlist.getItem(trackIndex);
				if (t != null) {
					// Only stores the item and shows the progress dialog; onPrepareDialog starts
					// the lookup.
					pendingTrackInfoItem = t;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		// Download then play: a PLAY intent for AudioService with track index, playlist id,
		// manager prefix, title and a pending intent that reloads this playlist is wrapped in a
		// pending intent and given to the download as its autoplay action, through the bound cache
		// service or a DOWNLOAD intent. Each pending intent gets its own RequestCodes.next code,
		// so one does not replace the other.
		case 11:
			if (playlist != null) {
				final AudioItem t = playlist.getItem(trackIndex);
				if (t != null) {
					// Items that cannot be downloaded, and live streams, are skipped.
					if (!t.isDownloadable() || t.type.isLiveStream()) {
						break;
					}
					int cachedPlayRequestCode = RequestCodes.next();
					Playlist playlistCopy = playlist;
					String trackTitle = t.title;
					// Create an intent to start the AudioService
					Intent play = new Intent("com.solsarix.bible.luther.audio.action.PLAY",
									null,
									this,
									AudioService.class);
					// Pass the start item number
					play.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);

					if (playlistCopy != null) {
						play.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", playlistCopy.id);
					}
					play.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193342_PlaylistManager.getPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						play.putExtra("com.solsarix.bible.luther.extra.TITLE", trackTitle);
					}
					Intent playlistIntent = Audio193342_PlaylistManager.createLoadIntent(this, AudioPlaylist);
					PendingIntent playlistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
					play.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
					PendingIntent cachedPlayPendingIntent = PendingIntent.getService(this, cachedPlayRequestCode, play, 0);
					if (cachedPlayPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(t.uri, false, true, cachedPlayPendingIntent);
						} else {
							Intent download = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.solsarix.bible.luther.extra.FROM_URI", t.uri);
							download.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
							download.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", cachedPlayPendingIntent);
							startService(download);
						}
						eventName();
						getString(R.string.Audio193342_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio193342");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Starts a download without playing, through the bound cache service or a DOWNLOAD intent
		// with AUTOPLAY false.
		case 12:
			if (playlist != null) {
				AudioItem t = playlist.getItem(trackIndex);
				if (t != null) {
					if (!t.isDownloadable() || t.type.isLiveStream()) {
						break;
					}
					if (audioCacheService != null) {
						audioCacheService.startDownload(t.uri);
					} else {
						intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", t.uri);
						intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem t = playlist.getItem(trackIndex);
				if (t != null) {
					audioCacheService.cancelDownload(t.uri);
				}
			}
			break;
		case 14:
		case 15:
			// Both groups play the chosen track.
			playTrack(trackIndex);
			eventName();
			getString(R.string.Audio193342_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio193342");
			break;
		case 16:
			// Pausing acts only when the chosen row is the current track of the playlist the
			// service holds.
			if (audioService != null &&
							playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(
								audioService.getPlaylist());
				boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
				if (isCurrentItem) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			// Stopping follows the same rule as pausing.
			if (audioService != null &&
							playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(
								audioService.getPlaylist());
				boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
				if (isCurrentItem) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			// Rewinding the current track seeks the player to 0 and also resets the cached
			// progress; any other track only has its saved progress reset, which needs the cache
			// service.
			if (audioService != null &&
							playlist != null) {
				boolean isCurrentItem;
				boolean isCurrentPlaylist = playlist.isSamePlaylist(
								audioService.getPlaylist());
				isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
				boolean updated = false;
				if (isCurrentItem) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
					}
					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
					updated = true;
				}
				if (updated) {
					// Update the item controls
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// the service is not bound.
			if (playlist != null) {
				AudioItem t = playlist.getItem(trackIndex);
				if (t != null) {
					if (audioCacheService == null) {
						intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
						intent.putExtra( "com.solsarix.bible.luther.extra.FROM_URI", t.uri );
						startService(intent);
					} else {
						audioCacheService.deleteItem(t.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true; //so the default context menu doesn't occur
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio193342_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. With NO_ID as the inflated id, the
		// inflated view keeps the id given in its own layout rather than taking the stub's id.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// Assign event handlers
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size means changes to the items do not make the RecyclerView remeasure itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending = false;
		// Restore the track info and list state after re-creation
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// Saved state takes precedence over the intent, and the saved value is -1 once the
			// track has been played, so a rotation does not replay it.
			autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1));
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If there is a playlist manager load playlist intent pending, don't create a new one
		if (Audio193342_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Only a first creation computes these; after re-creation they were restored
				// above.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio193342_track_types,
								R.array.Audio193342_track_files);
			}
			if (Audio193342_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Audio193342_track_types,
							R.array.Audio193342_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// While track info is shown or pending the maximum age is 0, otherwise one day
				// (86,400,000 ms).
				boolean startSlowLoad = !showingTrackInfo && !trackInfoPending;
				loadPlaylist(startSlowLoad ? 24 * 60 * 60 * 1000L : 0L); // update daily
			} else {
				// A playlist that cannot be expanded is built directly from the four arrays with
				// the stored modes, and the adapter is set at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio193342/playlist_65";
				builder = builder.addTracks(this,
								R.array.Audio193342_track_files,
								R.array.Audio193342_track_titles,
								R.array.Audio193342_track_descriptions,
								R.array.Audio193342_track_types
				);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				setupAdapter();
			}
		}
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes the accent come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected android.app.Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		// Called the first time each id is shown, and again after removeDialog. The info dialog
		// gets a fresh view, and the progress dialog's cancel stops the lookup.
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			builder  = new AlertDialog.Builder(this);
			dialog = builder
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface inDialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					// Called when the dialog is cancelled.
					public void onCancel(DialogInterface inDialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				// Called when the dialog is cancelled.
				public void onCancel(DialogInterface inDialog) {
					// Cancelling acts only while a task exists; removeDialog discards the dialog
					// so the next request builds a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Make Share an action if necessary
		if (shareAsAction) {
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
		// The refresh entry stays only when needRefresh is set, and a progress request made before
		// the menu existed starts here once the item is found.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// Start the progress animation if it's pending and the
			// 'refresh' menu item is available
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Stops the blink, cancels any lookup and drops the service reference; unbinding is done
		// earlier, in onStop.
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		// Interrupt the track info task.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		String message;
		switch (itemId) {
			case R.id.repeat_mode_off:
				// The repeat entries need a playlist to count as handled; the shuffle entries
				// leave handled false, so they also go on to the superclass.
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				message = "";
				// A prepared service supplies the text, its now-playing text plus the url when
				// shareable, even if it plays another list. Otherwise the current item of this
				// playlist is described, and if that is empty too, a track label is shared.
				if (audioService != null && audioService.isPrepared()) {
					String trackDesc = audioService.getNowPlayingText();
					if (trackDesc != null && trackDesc.length() > 0 &&
									!trackDesc.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackDesc);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasShareableUrl()) {
							if (message.length() > 0) message += " ";
							message += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
									TrackLabels.getLabel(this, currentIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt, so
				// restoreListPosition can return to it.
				saveListPosition();
				// Start a task to expand the playlist
				expandPlaylist();
				eventName();
				getString(R.string.Audio193342_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio193342");
				Analytics.logDetail("Audio", "Refresh", null);
				handled = true;
				break;
			default:
				break;
		}
		if (handled) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The position and player state are saved each time the activity leaves the foreground.
		saveListPosition();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, android.app.Dialog dialog) {
		// Runs before each showing. For the progress dialog it starts the lookup by item kind: a
		// live stream uses StreamInfoTask unless its url failed before; an asset gets an
		// AssetInfoTask with an opened descriptor; anything else gets a FileInfoTask on its uri.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case GETTING_TRACK_INFO_DIALOG: {
			// Start a task that retrieves the track info
			final AudioItem item = pendingTrackInfoItem;
			if (item == null) {
				if (handler != null) {
					// With no item to look up, the progress dialog is removed in a posted runnable
					// that runs after this call has returned.
					handler.post(new Runnable() {
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
			}
			if (item.type.isLiveStream()) {
				if (isNewBadHtml(item.uri)) {
					pendingTrackInfoItem = item;
					StreamInfoTask shoutcastTask = new StreamInfoTask(new MediaCallbacks.Listener() {
						@Override
						public void onMetadata(TrackMetadata2 info) {
							showTrackInfo(item, info);
						}

						@Override
						public void onError(String url, int code) {
							// A stream without a usable status page is not asked again.
							if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
								lastBadHtml = url;
							}
						}
					});
					trackInfoTask = shoutcastTask;
					shoutcastTask.execute(new String[]{item.uri});
					break;
				}
				// A stream that failed before is shown at once without status lines.
				showTrackInfo(item, TrackMetadata2.empty());
				break;
			}
			pendingTrackInfoItem = item;
			MetadataCallback listener = new MetadataCallback() {
				@Override
				public void onMetadataLoaded(TrackMetadata metadata) {
					// Runs on the UI thread. The file's tags fill artist, album and year; without
					// tags they stay empty.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					trackInfoTask = null;
					pendingTrackInfoItem = null;
					trackTitle = item.title;
					trackArtist = (metadata != null ? metadata.artist : "");
					trackAlbum = (metadata != null ? metadata.album : "");
					trackYear = (metadata != null ? metadata.year : "");
					trackShoutcast = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
				}
			};
			// Assets are opened here on the main thread, and only the descriptor goes to the task.
			// Any other url goes to FileInfoTask.
			if (item.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				trackInfoTask = assetTask;
				try {
					String path = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					// A folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
					// leaves the uri as it is.
					String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
				} catch (IOException e) {
					// A missing asset clears the request and shows the track info without tags.
					e.printStackTrace();
					showTrackInfo(item, TrackMetadata2.empty());
				}
				break;
			}
			FileInfoTask remoteTask = new FileInfoTask(listener);
			trackInfoTask = remoteTask;
			remoteTask.execute(new String[]{item.uri});
			break;
		}
		// Fills the dialog from the track fields, hiding the heading, rule and text of each empty
		// section; an empty title shows track_has_no_title.
		case TRACK_INFO_DIALOG:
			// Fill in the track info dialog
			if (!showingTrackInfo || trackInfoView == null) break;
			// Assign the title
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackTitle == null || trackTitle.length() == 0) {
					titleText.setText(getString(R.string.track_has_no_title));
				} else {
					titleText.setText(trackTitle);
				}
			}
			// Assign the artist, or hide the section
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View bodyLine = trackInfoView.findViewById(R.id.artist_line);
			TextView bodyText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist == null || trackArtist.length() == 0) {
				if (heading != null) heading.setVisibility(View.GONE);
				if (bodyLine != null) bodyLine.setVisibility(View.GONE);
				if (bodyText != null) bodyText.setVisibility(View.GONE);
			} else {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (bodyLine != null) bodyLine.setVisibility(View.VISIBLE);
				if (bodyText != null) {
					bodyText.setText(trackArtist);
					bodyText.setVisibility(View.VISIBLE);
				}
			}
			// Assign the album, or hide the section
			heading = trackInfoView.findViewById(R.id.album_heading);
			bodyLine = trackInfoView.findViewById(R.id.album_line);
			bodyText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum == null || trackAlbum.length() == 0) {
				if (heading != null) heading.setVisibility(View.GONE);
				if (bodyLine != null) bodyLine.setVisibility(View.GONE);
				if (bodyText != null) bodyText.setVisibility(View.GONE);
			} else {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (bodyLine != null) bodyLine.setVisibility(View.VISIBLE);
				if (bodyText != null) {
					bodyText.setText(trackAlbum);
					bodyText.setVisibility(View.VISIBLE);
				}
			}
			// Assign the year, or hide the section
			heading = trackInfoView.findViewById(R.id.year_heading);
			bodyLine = trackInfoView.findViewById(R.id.year_line);
			bodyText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackYear == null || trackYear.length() == 0) {
				if (heading != null) heading.setVisibility(View.GONE);
				if (bodyLine != null) bodyLine.setVisibility(View.GONE);
				if (bodyText != null) bodyText.setVisibility(View.GONE);
			} else {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (bodyLine != null) bodyLine.setVisibility(View.VISIBLE);
				if (bodyText != null) {
					bodyText.setText(trackYear);
					bodyText.setVisibility(View.VISIBLE);
				}
			}
			// Show the shoutcast section if necessary
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			bodyLine = trackInfoView.findViewById(R.id.shoutcast_line);
			bodyText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast == null || trackShoutcast.length() == 0) {
				if (heading != null) heading.setVisibility(View.GONE);
				if (bodyLine != null) bodyLine.setVisibility(View.GONE);
				if (bodyText != null) bodyText.setVisibility(View.GONE);
			} else {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (bodyLine != null) bodyLine.setVisibility(View.VISIBLE);
				if (bodyText != null) {
					bodyText.setText(trackShoutcast);
					bodyText.setVisibility(View.VISIBLE);
				}
			}
			// Assign the description, or hide the section
			heading = trackInfoView.findViewById(R.id.description_heading);
			bodyLine = trackInfoView.findViewById(R.id.description_line);
			bodyText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackDescription == null || trackDescription.length() == 0) {
				if (heading != null) heading.setVisibility(View.GONE);
				if (bodyLine != null) bodyLine.setVisibility(View.GONE);
				if (bodyText != null) bodyText.setVisibility(View.GONE);
			} else {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (bodyLine != null) bodyLine.setVisibility(View.VISIBLE);
				if (bodyText != null) {
					bodyText.setText(trackDescription);
					bodyText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the text has been laid out;
						// scrolling before that would have no content height to scroll into.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the appropriate shuffle radiobutton option
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// SEQUENTIAL checks the shuffle-off entry and any other mode the shuffle-on entry.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int offItemId;
				switch (shuffleMode) {
				case SEQUENTIAL:
					offItemId = R.id.shuffle_mode_off;
					break;
				default:
					offItemId = R.id.shuffle_mode_on;
					break;
				}
				MenuItem checkedItem = submenu.findItem(offItemId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}

		// Check the appropriate repeat radiobutton option
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat defaults to the off entry unless the mode is ONE_TRACK or ALL_TRACKS.
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = submenu.findItem(repeatItemId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the stored ringtone type; a grant sets that sound for the stored
		// track. The pending values are cleared whatever the outcome, including for codes handed
		// to the superclass.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_RINGTONE:
				if (grantResults.length > 0 &&
								grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_WRITE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
								grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_WRITE_ALARM_SOUND:
				if (grantResults.length > 0 &&
								grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1 ;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed: the EXPANDED status expands again, SAVED
		// reloads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			// Expand or reload the playlist depending on its saved status
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio193342_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L); // update daily
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(android.os.Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Returns custom data retained across activity instances.
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves what onCreate restores. The dialog's scroll offset is read from the live view
		// while it is shown and otherwise not written.
		super.onSaveInstanceState(outState);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read from preferences each time the activity starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START",
							null,
							this,
							AudioService.class);
			intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound beside it, so downloads and deletions go to it directly.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect broadcast receivers if they aren't connected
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
		// Connect the ringtone receiver if it isn't connected
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Connect the playlist manager receiver if it isn't connected
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solsarix.bible.luther.Audio193342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solsarix.bible.luther.Audio193342.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// updateControls brings the screen up to date, since broadcasts sent while the activity
		// was stopped were not received.
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (Audio193342_PlaylistManager.isSavingOrExpanding(this)) {
			} else {
				savePlaylist();
			}
		}

		// Interrupt the cache sync task.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Disconnect from the audio service
		boolean bindPending = serviceBindRequested;
		// Unbinds the audio service and, when bound or requested, the cache service, then
		// unregisters all three receivers.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound || bindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Disconnect the audio service receiver and null it to save memory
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
		// With the title view cleared, the next updateControls takes the title from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Updates the seek bar every second.
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run()
		{
			// Reposts itself through the seek bar every 1000 ms while the service reports playing,
			// and stops by not posting again.
			if (audioService != null) {
				if (seekBar != null) {
					String currentPosString;
					int currentPos = audioService.getCurrentPosition();
					if (currentPos == -1) {
						seekBar.setProgress(currentPos);
						currentPosString = "0:00";
					} else {
						seekBar.setProgress(currentPos);
						currentPosString = TimeFormatter.format(currentPos);
					}
					setCurrentTime(currentPosString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setCurrentTime(String time) {
		// The view is looked up once and cached; without it the call does nothing.
		if (currentTimeView == null) {
			currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// Plays the selected track.
	private void playTrack(int index) {
		// Set the index in the playlist
		if (playlist != null) {
			// Store the new item index in the playlist
			playlist.setCurrentIndex(index);
		}
		// Get the item from the playlist at the requested index
		AudioItem item;
		// The item comes from the adapter, so without an adapter, or with an index it cannot
		// supply, nothing plays, although the playlist's cursor has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		} else {
			item = null;
		}

		if (item == null) return;

		// Play the item
		if (audioService != null) {
			// The service gets this playlist, a start position of 0 and no auto-resume before the
			// PLAY intent names the index.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the view makes updateControls take the new track's title from the service.
			trackTitleView = null;
			// Connect to the audio service
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	// Sets the track title.
	private void setTrackTitle(String text) {
		// statusText keeps the shown text so it can be compared and saved; the view is looked up
		// once and cached.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (android.widget.TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
}
