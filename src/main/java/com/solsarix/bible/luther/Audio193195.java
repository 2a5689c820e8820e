/*
 * Runs an audio playlist screen that lists tracks, controls playback through a bound AudioService
 * and keeps download state in step with a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or, when the tracks can be expanded, loaded, expanded and saved by
 * Audio193195_PlaylistManager; its results come back as local broadcasts. onStart binds both
 * services and registers the receivers, and onStop saves the expandable playlist, unbinds and
 * unregisters, so every service call must tolerate a null service. Track details are fetched by
 * background tasks when a progress dialog is prepared, and setting a track as ringtone,
 * notification or alarm walks through a write-settings step and then a storage-permission step
 * before SetRingtoneService is started.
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
 * The activity holds its own Playlist object beside the one the audio service plays. Most controls
 * first ask isPlayingThisPlaylist, so play, seek, next and previous reach the service only while
 * it plays a playlist that isSamePlaylist accepts as this one; otherwise they only move the local
 * cursor. The class also serves as the adapter's click listener and context-menu creator, so each
 * row's menu is built and handled here.
 */
public class Audio193195 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuCreator {

	/**
	 * Static, so one AdGate serves every instance; shouldShowAds asks it with the key "none".
	 */
	private static AdGate adGate = new AdGate();

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private View trackInfoView;
	private int controlsBackgroundColor;

	/**
	 * Passed to TrackLabels.getLabel to build a fallback share text when neither the service nor
	 * the playlist item yields one.
	 */
	int trackIndex = -1;
	/**
	 * The sound type and row waiting for a permission answer; -1 in either means no request is
	 * pending. They are reset after a denial, a cancel, a finished onRequestPermissionsResult, or
	 * once the storage permission is already held.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set when the cache connection reports connected and cleared on disconnect or in onStop.
	 */
	private boolean cacheBound;
	private PendingTask cacheState;
	/**
	 * serviceBound turns true only when the connection arrives, while bindRequested turns true as
	 * soon as bindService is called. onStart checks both so a second start does not bind again
	 * while the first bind is still pending, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * As initialised, the context menu offers sharing but not the ringtone, notification or alarm
	 * entries.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Non-null only while the options menu includes the refresh entry; the refresh animation
	 * expands and collapses this item's action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is asked for before the menu exists; onCreateOptionsMenu
	 * replays it. It is saved in instance state so a rotation during expansion keeps the
	 * animation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the resource arrays call for expansion by the playlist manager; onStop and
	 * onRestart act only for expandable playlists.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh entry.
	 */
	private boolean needRefreshAction;
	/**
	 * Starts playback of track 0 once both the adapter and the service are ready; onCreate clears
	 * it to false.
	 */
	private boolean expandPending;
	private boolean retainingInstance;
	/**
	 * Track to start automatically, from the launching intent or from saved state; -1 means none.
	 * It is consumed once, by setupPlaylistAdapter or by the service connection, and then reset to
	 * -1 so a later recreation does not play it again.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Snapshot of the track info dialog. These fields are saved and restored across recreation,
	 * and onPrepareDialog fills the dialog from them rather than from the item. trackInfoItem is
	 * non-null while a lookup is requested or running, and trackInfoTask is the task doing it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL whose status page last proved unusable, so the next request for it skips the
	 * network. Volatile so a write from whichever thread runs the stream callback is visible to
	 * later reads.
	 */
	volatile String lastBadTrackInfoHtml;

	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Looks the seek bar up again on each call, since onStop drops the cached reference. When no
	 * service is bound or it plays another playlist, the controls are reset to an idle "0:00 / no
	 * track" state and the list is redrawn. Otherwise the bar's maximum and position come from the
	 * service, a progress loop is started while playing, and the seek listener is installed again,
	 * which replaces any earlier one.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);
			// Before the player is prepared, duration and position are not read and the bar simply
			// sits at 0.
			if (audioService.isPrepared()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				// The title is refreshed only when none is shown yet, that is when there is no
				// cached view, no status text, or the placeholder, so a title already set by a
				// broadcast such as an error message is not overwritten here.
				if ((trackTitleView == null)
						|| (statusText == null)
						|| statusText.equals(getString(R.string.no_track))) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				int position = audioService.getCurrentPosition();

				String time;
				// -1 from the service means the position is unknown; it is shown as 0:00 instead
				// of being formatted.
				if (position != -1) {
					seekBar.setProgress(position);
					time = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);

				duration = audioService.getDuration();
				if (duration != -1) {
					time = TimeFormatter.format(duration);
				} else {
					time = "0:00";
				}
				setTotalTime(time);

				// progressUpdater posts itself again every 1000 ms while the service reports
				// playing, so this one post starts the loop and it ends on its own once playback
				// stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek. Progress set by code, such as the updater and
					// the position broadcast, also fires this callback, and the fromUser check
					// keeps it from seeking back.
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								// Seeking is sent only while this playlist is the one playing, but
								// the time label follows the drag whenever a service is bound.
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes through the manager's static setLoadedPlaylist, not through the intent,
	 * which carries only the action and the file name. It is stored before startService so it is
	 * in place when the request is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193195.PlaylistManager.action.SAVE",
				null, this, Audio193195_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193195_playlist.json");
		Audio193195_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The blinker may have left the time label INVISIBLE, so it is made visible again when
	 * blinking stops.
	 */
	private void stopTimeBlink() {
		if ((progressBlinker != null) && (currentTimeView != null)) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Example: title "Song", album "Best", artist "Band" give "Song (Best, Band)", and with only
	 * year "Y" the result is "Song (Y)". The URL follows after a space when hasShareableUrl. An empty
	 * title uses the URL alone, and with neither an empty string is returned.
	 */
	private String getListeningToText(AudioItem item) {
		// Starts empty, and the final line adds the "listening to" wording only when something was
		// found, so an item with neither title nor URL yields "".
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// With a title present the URL is appended after a space; for example "Song (Best,
				// Band)" plus a shareable URI becomes "Song (Best, Band) " followed by the URI.
				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * PlaylistManagerReceiver answers the second by expanding. maxAgeMilliSecs travels with the
	 * request; callers pass 24 hours, or 0 when a track info dialog is being restored.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193195.PlaylistManager.action.LOAD",
				null, this, Audio193195_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193195_playlist.json");
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(intent);
	}

	/**
	 * Fills the track info fields and opens the info dialog. The task and item are cleared first
	 * so the cancel listener and late callbacks see the lookup as finished. The work is posted to
	 * mainHandler because it touches dialogs. With metadata, the title becomes the item title, a
	 * blank line, then the song title; for example "Station" and "Tune" give "Station", an empty
	 * line and "Tune", joined with the platform line separator.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;
					// An empty TrackMetadata2 is treated like null: only the item title is shown
					// and the status section is left empty so onPrepareDialog hides it.
					if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
						final String endLine = System.getProperty("line.separator");
						String title = metadata.getSongTitle();
						if (title.length() > 0) {
							title = item.title + endLine + endLine + title;
						} else {
							title = item.title;
						}
						trackInfoTitle = title;

						// A status other than 0 picks the online wording; the listener counts and
						// the bitrate follow, one per line.
						shoutcast = getString((metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + endLine
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endLine
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endLine
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + endLine
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;

					// A stream result carries no artist, album or year, so these are cleared and
					// their sections are hidden in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					Analytics.logDetail("Audio", "Show Track Info", (isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the current icon with mainColor; SEQUENTIAL and any other value restore the
	 * plain shuffle icon with the dimmer indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SHUFFLE:
					imageButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode is set on both copies. The service copy is shuffled only when hasSameOrder says it
	 * differs from the activity playlist just shuffled. The mode is persisted either way.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service may hold its own Playlist object; each copy gets the mode separately.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffled = false;
				if (playlist != null) {
					shuffled = servicePlaylist.hasSameOrder(playlist);
				}
				if (!shuffled) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// The mode goes to the shared player preferences, where getPlaylistMode reads it first, so
		// it applies the next time any playlist is built.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SAVED_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in the indicator colour, ALL_TRACKS the same icon in mainColor,
	 * and ONE_TRACK the repeat-one icon in mainColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service takes the mode through its setter and the local playlist through its field, and
	 * the choice is persisted for getRepeatMode. The player buttons pass a message to toast, while
	 * the menu entries pass null and show none.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SAVED_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * One Toast is made and then reused, so quick repeated toggles replace its text rather than
	 * queueing several toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * A toolbarColor of -1 asks for the toolbar theme's text colour; if the theme attribute
	 * resolves to 0, mainColor keeps its current value. indicatorColor starts equal to mainColor
	 * and becomes the theme's secondary colour derived from it when the theme exists. Transport
	 * buttons, title and times take mainColor, and the shuffle and repeat indicators take
	 * indicatorColor.
	 */
	private void applyThemeColors(int toolbarColor) {
		// Update the icon tint
		if (toolbarColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
				toolbarColor = ThemeUtils.getTextColor(themedContext);
				mainColor = toolbarColor;
			}
		} else {
			mainColor = toolbarColor;
		}

		// Update the indicator tint
		indicatorColor = mainColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
			indicatorColor = ThemeUtils.getSecondaryColor(themedContext, mainColor);
		}

		// Update the tint for the various views
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			// Set the color of the item title
			textView.setTextColor(mainColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(mainColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(mainColor);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}

	/**
	 * Checks run in order and each failure ends with a long toast: external storage mounted, a
	 * playlist present, a valid row holding an item, not a live stream, and telephony present when
	 * a ringtone is asked for. Only then is the item handed to SetRingtoneService together with
	 * the playlist folder and sound type.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		// If external storage is not mounted then we cannot continue.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Get the selected item and hand it to the service that sets the tone.
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}

				boolean hasTelephonyService = hasTelephony();
				if (!hasTelephonyService && (soundType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", soundType);

				startService(intent);

				return;
			}

			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts; any other value throws
	 * IllegalArgumentException, so callers may pass only these three types.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Builds a playlist holding only its name, modes and id, parks it in the manager's static slot
	 * and sends the resource array ids the manager needs to fill it. SAVE_AFTER_EXPANDING asks the
	 * manager to store the result, which is why the PLAYLIST_EXPANDED handler does not save again.
	 * The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		// Ask the playlist manager to expand the playlist and save it afterwards.
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193195.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio193195_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio193195/playlist_5";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist loadedPlaylist = builder.build();
		Audio193195_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193195_track_files);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193195_track_titles);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193195_track_descriptions);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193195_track_types);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193195_playlist.json");
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The adapter is created once; later calls only swap its playlist, so row views stay attached.
	 * The saved scroll position is restored on every call, including after a reload.
	 */
	private void setupPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio193195);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		// Auto-play runs once both the adapter and the service are ready. A track starts only when
		// the service is stopped, or is paused on a different playlist, so a paused session of
		// this same playlist is not restarted.
		if ((playlist != null) && (audioService != null)) {
			boolean alreadyExpanded = false;
			if (autoPlayTrackIndex >= 0) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				alreadyExpanded = playlist.isSamePlaylist(audioServicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyExpanded)) {
					playTrack(autoPlayTrackIndex);
				}
				// The request is consumed even when playback was not started, so a later reload
				// does not start the track again.
				autoPlayTrackIndex = -1;
			} else if (expandPending) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				alreadyExpanded = playlist.isSamePlaylist(audioServicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyExpanded)) {
					playTrack(0);
				}
			} else {
				// With neither an auto-play track nor a pending expansion there is nothing to
				// start, and expandPending stays as it is.
				return;
			}
			expandPending = false;
		}
	}

	/**
	 * One shared preference file holds the repeat and shuffle modes. The list position and player
	 * state go to this activity's own getPreferences file instead.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. getSavedRepeatMode falls back to OFF when the key is absent, so
	 * the playlist, service and OFF fallbacks below are reached only when the preferences object
	 * is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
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
	 * Same order as getRepeatMode: saved preference first, which already defaults to SEQUENTIAL,
	 * then the playlist, the service and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = getSavedPlaylistMode();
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

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// RepeatMode constant.
			String modeName = prefs.getString(SAVED_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(modeName);
		}
		return null;
	}

	private Playlist.ShuffleMode getSavedPlaylistMode() {
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException for a stored name that matches no
			// ShuffleMode constant.
			String modeName = prefs.getString(SAVED_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(modeName);
		}
		return null;
	}

	/**
	 * Reads the row index written by savePlaybackPosition from this activity's own preferences;
	 * with nothing saved it scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt(SAVED_HISTORY_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's player state name and current index. It runs from onPause and before a refresh so
	 * the list can scroll back after the playlist is rebuilt.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(SAVED_HISTORY_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either side is missing; otherwise the answer comes from Playlist.isSamePlaylist
	 * on the service's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null) {
			return false;
		}
		if (playlist == null) {
			return false;
		}
		Playlist audioPlaylist = audioService.getPlaylist();
		return playlist.isSamePlaylist(audioPlaylist);
	}

	@SuppressWarnings("UnnecessaryLocalVariable")
	private boolean hasTelephony() {
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	/**
	 * False for null, and false for the URL remembered as bad. For example, after ERROR_BAD_PAGE
	 * for stream U, a new request for U shows the dialog straight away with empty metadata instead
	 * of starting a StreamInfoTask.
	 */
	private boolean isNewTrackInfoHtml(String html) {
		return ((html != null) && !html.equals(lastBadTrackInfoHtml));
	}

	/**
	 * Without a menu item yet, the request is kept in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag as well, so a menu created later does not start an animation that
	 * is no longer wanted.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track.
	private void updateServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.isIdentical(playlist)) {
					// The service's playlist differs both from the activity's current one and from
					// the new one, so the service is playing something else and is left untouched.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist.
					int index = audioServicePlaylist.getCurrentIndex();
					// The service's own index is kept only while it still points at the item
					// actually playing. Otherwise the item is looked up in the new playlist, first
					// as an item and then by URI; for example, if the playing track was at 3 and
					// now sits at 5, indexOf returns 5.
					if ((index == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A result of -1 leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state so its player state
				// matches what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Resets the service's start position to 0 after the playlist swap.
			audioService.startPosition = 0;
		}
	}

    // =============================================================================================
	// AndromoActivity overrides
	// =============================================================================================

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio193195_activity_title);
	}

	@Override
	protected final void applyColors(int backgroundColor, int toolbarColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(toolbarColor);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isEnabled(this, "none");
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// =============================================================================================
	// Android Activity overrides
	// =============================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Prepares the views, restores dialog and refresh state, and then gets a playlist. If the
		// manager is idle, an expandable playlist is requested from it and arrives later through
		// PlaylistManagerReceiver, while a fixed one is built here from the resource arrays and
		// shown at once. If the manager is already busy, no second request is made and the answer
		// reaches the receiver that onStart registers.
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers every receiver with this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio193195_activity_title);

		// The controls are inflated from a ViewStub. NO_ID lets the inflated layout keep its own
		// id, so applyColors can find it as R.id.music_controls afterwards.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The button fields may already hold views, so they are looked up only when empty.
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; a null result would throw on the next line.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean showTrackInfo = false;
		// After recreation, a visible info dialog or a lookup still in progress marks the track
		// info as needing to be shown, which later forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadTrackInfoHtml = savedInstanceState.getString(STATE_LAST_BAD_TRACK_INFO_HTML);
			trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			showTrackInfo = showingTrackInfo || (trackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Putting the saved status text back on screen also stores it again in statusText.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, false);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION, false);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE, false);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Saved state takes priority over the launching intent. Because onSaveInstanceState
			// stores -1 once the index has been consumed, a rotation does not start the same track
			// again.
			autoPlayTrackIndex = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1));
			intent.getBooleanExtra("fromNotification", false);
		}

		expandPending = false;
		if (!Audio193195_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio193195_track_types, R.array.Audio193195_track_files);
			if (playlistExpandable) {
				// 1000 * 60 * 60 * 24 gives 86,400,000 ms, one day, which fits in an int before
				// being widened to long.
				long maxPlaylistAge = 1000 * 60 * 60 * 24;
				// With a track info dialog to restore, a max age of 0 is passed.
				if (showingTrackInfo || showTrackInfo) {
					maxPlaylistAge = 0;
				}
				needRefreshAction = true;
				loadPlaylist(maxPlaylistAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio193195/playlist_5";
				builder = builder.addTracks(this, R.array.Audio193195_track_files, R.array.Audio193195_track_titles, R.array.Audio193195_track_descriptions, R.array.Audio193195_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				setupPlaylistAdapter();
			}
		} else {
			// Only on a first start are the flags computed here; after recreation they come from
			// the saved state read above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio193195_track_types, R.array.Audio193195_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio193195_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the toolbar theme's text colour until applyColors supplies a real one.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// autoPlayTrackIndex is saved whatever its value, and -1 once consumed. trackInfoItem is
		// saved only while a lookup is pending. The dialog's scroll offset is read from the live
		// view so reopening lands at the same place.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("AutoPlayTrack", autoPlayTrackIndex);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD_TRACK_INFO_HTML, lastBadTrackInfoHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (this.showingTrackInfo && (trackInfoView != null)) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = this.trackInfoTitle;
						// A missing or empty title is replaced by the "track has no title" text.
						if ((title == null) || (title.length() == 0)) {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// The artist, album, year, status and description sections below all follow
					// this same show-or-hide pattern.
					String text = this.trackInfoArtist;
					if ((text != null) && (text.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					text = this.trackInfoAlbum;
					if ((text != null) && (text.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					text = this.trackInfoYear;
					if ((text != null) && (text.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					text = this.trackInfoShoutcast;
					if ((text != null) && (text.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					text = this.trackInfoDescription;
					if ((text != null) && (text.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has been laid out;
								// the description text has just been set.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				if (trackInfoItem != null) {
					final AudioItem item = this.trackInfoItem;
					if (item.type.isLiveStream()) {
						if (isNewTrackInfoHtml(item.uri)) {
							this.trackInfoItem = item;
							MediaCallbacks.Listener metadataReceiver = new MediaCallbacks.Listener() {
								@Override
								public void onError(String streamUrl, int errorCode) {
									// A stream without a usable status page is stored, so the
									// next request for it skips the network.
									if (errorCode == StreamInfoTask.ERROR_BAD_PAGE || errorCode == StreamInfoTask.ERROR_NO_PAGE) {
										lastBadTrackInfoHtml = streamUrl;
									}
								}

								@Override
								public void onMetadata(final TrackMetadata2 metadata) {
									// Success clears the remembered bad URL.
									if (metadata != TrackMetadata2.empty()) {
										// Results are used only while trackInfoTask is non-null. A
										// cancel, or another path finishing first, clears it, so a
										// late answer no longer opens a dialog.
										lastBadTrackInfoHtml = null;
										if (trackInfoTask != null) {
											if (mainHandler != null) {
												mainHandler.post(new Runnable() {
													@Override
													public void run() {
														showTrackInfo(item, metadata);
													}
												});
											}
										}
									} else {
										// Empty metadata from a stream still opens the dialog,
										// showing only what the item itself holds.
										if (trackInfoTask != null) {
											trackInfoTask = null;
											trackInfoItem = null;
											if (mainHandler != null) {
												mainHandler.post(new Runnable() {
													@Override
													public void run() {
														removeDialog(DIALOG_GETTING_TRACK_INFO);
														showTrackInfo(item, TrackMetadata2.empty());
													}
												});
											}
										}
									}
								}
							};
							StreamInfoTask task = new StreamInfoTask(metadataReceiver);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							// We already know the info does not contain correct metadata. Just show the dialog.
							showTrackInfo(item, TrackMetadata2.empty());
						}
					} else {
						this.trackInfoItem = item;
						MetadataCallback metadataReceiver = new MetadataCallback() {
							@Override
							public void onMetadataLoaded(final TrackMetadata metadata) {
								if (metadata != null) {
									if (trackInfoTask != null) {
										if (mainHandler != null) {
											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													// Clearing the task and item before showing the
													// dialog marks the lookup as finished, so a later
													// cancel of the progress dialog does nothing.
													trackInfoTask = null;
													trackInfoItem = null;
													removeDialog(DIALOG_GETTING_TRACK_INFO);
													trackInfoTitle = item.title;
													// A file or asset result fills artist, album and
													// year from the tags, and leaves the status section
													// empty.
													trackInfoArtist = metadata.artist;
													trackInfoAlbum = metadata.album;
													trackInfoYear = metadata.year;
													trackInfoShoutcast = "";
													trackInfoDescription = item.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
													Analytics.trackEvent("Audio", "Get Track Info", "Success");
												}
											});
										}
									}
								} else {
									// Without tags the user is told so, and the dialog shows what
									// the item itself holds.
									final String errorMessage = getString(R.string.error_could_not_get_metadata);
									if (trackInfoTask != null) {
										trackInfoTask = null;
										trackInfoItem = null;
										if (mainHandler != null) {
											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(DIALOG_GETTING_TRACK_INFO);
													showToast(errorMessage);
													showTrackInfo(item, TrackMetadata2.empty());
													Analytics.trackEvent("Audio", "Get Track Info", "Error (" + errorMessage + ")");
												}
											});
										}
									}
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(metadataReceiver);
							trackInfoTask = task;
							try {
								// Asset paths are relative to the playlist folder; for example
								// folder "music" and uri "a.mp3" give "music/a.mp3", while a null
								// or empty folder uses the uri as it is.
								String assetPath = item.uri;
								String folder = (playlist != null ? playlist.folder : null);
								if ((folder != null) && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								task.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(item, TrackMetadata2.empty());
											Analytics.trackEvent("Audio", "Get Track Info", "Error (could not open file)");
										}
									});
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(metadataReceiver);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// Without an item the user is told that there is no track info.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio193195.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
					Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						requestStoragePermissionForSound(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQ_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQ_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQ_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
					intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio193195_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio193195");
					break;
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// Reaching this branch means the service is playing this playlist, so audioService
				// is not null.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
				} else {
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				}
				break;

			case R.id.indicator_repeat:
				String message;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
				}
				break;
		}
	}

	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getString(R.string.Audio193195_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio193195");
	}

	/**
	 * The local cursor moves first so the list highlights the row even when no command is sent.
	 * The item is taken from the adapter; with no item or no service nothing starts. Auto-resume
	 * is turned off and the start position reset so the track plays from its beginning. Clearing
	 * trackTitleView lets updateControls replace the title. If the service is not yet bound, it is
	 * bound with the play intent and the controls refresh once it connects.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				menuItem = submenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = submenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// The "no track" placeholder is not shared as a title.
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUrl()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = getListeningToText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				handled = true;
				break;
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio193195_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio193195");
				Analytics.logDetail("Audio", "Refresh", null);

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			// The cache service is bound beside it, so downloads and deletions go to it directly.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solsarix.bible.luther.Audio193195.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solsarix.bible.luther.Audio193195.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solsarix.bible.luther.Audio193195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solsarix.bible.luther.Audio193195.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio193195_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Read before bindRequested is cleared, so the cache connection is also unbound when only
		// a bind request was made.
		boolean bindsMade = bindRequested;
		if (serviceBound || bindsMade) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || bindsMade) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio193195_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxPlaylistAge = 1000 * 60 * 60 * 24;
				loadPlaylist(maxPlaylistAge);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (progressBlinker != null)
			progressBlinker.stop();

		super.onDestroy();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(CONTEXT_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(CONTEXT_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(CONTEXT_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			case CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						this.trackInfoItem = audioItem;
						// Storing the item and then showing the progress dialog starts the lookup
						// in onPrepareDialog.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_GROUP_SET_RINGTONE:
				if (ringtoneAllowed) {
					// The sound is set only after the write-settings check passes, and then the
					// storage permission step runs.
					if (canWriteSettings()) {
						requestStoragePermissionForSound(RINGTONE, index);
					} else {
						requestWriteSettingsPermission(RINGTONE, index);
					}
				}
				break;

			case CONTEXT_GROUP_SET_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION, index);
					}
				}
				break;

			case CONTEXT_GROUP_SET_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(ALARM, index);
					} else {
						requestWriteSettingsPermission(ALARM, index);
					}
				}
				break;

			case CONTEXT_GROUP_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					String message = "";
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							message = getListeningToText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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

			case CONTEXT_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_GROUP_PLAY_AFTER_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The play intent is wrapped in a PendingIntent that the cache service
						// fires once the download ends. It carries the playlist id, the manager's
						// action prefix and a pending load intent so the playlist can be reloaded
						// if it is no longer in memory. Each PendingIntent takes its own request
						// code from RequestCodes.next, because PendingIntents that differ only in
						// their extras would otherwise be merged.
						int requestId = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193195_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", title);
						}
						Intent loadIntent = Audio193195_PlaylistManager.createLoadIntent(this, "Audio193195_playlist.json");
						PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
								intent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getString(R.string.Audio193195_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio193195");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case CONTEXT_GROUP_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case CONTEXT_GROUP_STOP_SYNCING:
				if ((audioService != null) && (playlist != null)) {
					boolean needRefresh = false;
					// For the track now playing, playback also goes back to 0 before the stored
					// progress is reset; other rows only have their progress reset, and only when
					// the cache service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CONTEXT_GROUP_PLAY_FROM_CACHE_HERE:
			case CONTEXT_GROUP_PLAY:
				playTrack(index);
				getEventName();
				getString(R.string.Audio193195_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio193195");
				break;

			case CONTEXT_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_GROUP_PAUSE:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_GROUP_STOP:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Before Android M no runtime grant exists for writing settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The request is kept in the pending fields first so the asynchronous answer can find it. When
	 * the storage permission is already held the sound is set at once and the fields are cleared.
	 * Otherwise the system prompt is shown, preceded by an explanation dialog when the platform
	 * asks for a rationale. The request code passed is the sound type, which
	 * onRequestPermissionsResult relies on.
	 */
	private void requestStoragePermissionForSound(final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio193195.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(Audio193195.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains the request, then opens the system screen for this package with request code 50.
	 * The answer arrives in onActivityResult, and declining or cancelling clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.solsarix.bible.luther"));
								startActivityForResult(writeSettingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * On connection the service reference is taken, the controls are refreshed, and a paused
	 * session of this playlist starts the time blinking. If the service already plays the same
	 * playlist, the activity adopts the service's object so both act on one copy. If the service
	 * has none, it receives the activity's playlist. Any pending auto-play then starts, and the
	 * indicators are redrawn from the saved modes.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateControls();
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service holding a different, non-empty playlist keeps it; only an empty or
				// missing playlist is replaced by the activity's.
				if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// Use the service's copy of the same playlist.
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				if (autoPlayTrackIndex >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
					// A paused session of this same playlist is left paused instead of being
					// restarted.
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					expandPending = false;
				} else if (expandPending) {
					playTrack(0);
					expandPending = false;
				}
			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service switches to the shared "audio_cache.dat" file and merges in
	 * the entries of this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio193195_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheState = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; it runs while playback
	 * is paused and stopTimeBlink ends it.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Copies the service position onto the seek bar and label, and reposts itself after 1000 ms
	 * only while the service reports playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						time = "0:00";
					}
					setCurrentTime(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs in the background to reconcile cache records with files on disk and with the service's
	 * playback state, and returns whether any record changed; onPostExecute then redraws the list
	 * unless the task was cancelled. The loops check isCancelled on each row so onStop can end
	 * them early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio193195 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// With keeping downloads turned off, fileExists comes out false for every row, so
				// every downloaded flag is cleared.
				boolean keepDownloads = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean checkedPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands for "nothing current" when the service plays
					// another playlist, so no row is treated as current.
					AudioItem currentItem = AudioItem.empty();
					if (checkedPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					CacheItem item;
					int count = activity.playlist.size();
					for (int i = 0; ((i < count) && !isCancelled()); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean current = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								item = activity.audioCacheService.getItem(uri);
								if (item.downloaded) {
									// A record marked downloaded whose file is missing or unnamed
									// loses its downloaded flag.
									boolean fileExists = keepDownloads && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepDownloads && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								// With automatic downloading on, a queued row starts downloading
								// unless it is a live stream or not downloadable.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(audioItem.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!checkedPlaylist || !current)) {
									// Items other than the current track must not stay in a playing state.
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's state mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (checkedPlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; playback states are left as they
					// are.
					CacheItem item;
					int count = activity.playlist.size();
					for (int i = 0; ((i < count) && !isCancelled()); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								item = activity.audioCacheService.getItem(uri);
								if (item.downloaded) {
									boolean fileExists = keepDownloads && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepDownloads && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist, reapply the
	 * saved modes, pass it to the service and refresh the list and indicators; LOADED also saves
	 * it and refreshes the controls. NOT_LOADED starts an expansion instead. ERROR stops the
	 * refresh animation when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solsarix.bible.luther.Audio193195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced. With a service but no service playlist,
				// it counts as playing, so the new playlist is handed over below.
				boolean playlistIsPlaying = (audioService != null);
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null) {
						playlistIsPlaying = audioServicePlaylist.isSamePlaylist(playlist);
					}
				}
				// The modes are read before the swap so the saved preference, or failing that the
				// old playlist, wins over whatever the loaded file holds.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio193195_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				}

				if (loadedPlaylist != null) {
					updateServicePlaylist(playlist);

					setupPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.solsarix.bible.luther.Audio193195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.solsarix.bible.luther.Audio193195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsPlaying = (audioService != null);
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null) {
						playlistIsPlaying = audioServicePlaylist.isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio193195_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				}

				if (loadedPlaylist != null) {
					updateServicePlaylist(playlist);

					setupPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.solsarix.bible.luther.Audio193195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.solsarix.bible.luther.Audio193195.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorName = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
				if (errorName != null) {
					// valueOf throws IllegalArgumentException if the status text is not a
					// PlaylistStatus constant.
					PlaylistStatus error = PlaylistStatus.valueOf(errorName);
					switch (error) {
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

	/**
	 * Recognises the ringtone result actions but takes no action on them.
	 */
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
	 * Every broadcast is ignored unless the service is playing this playlist. State changes update
	 * the buttons, title and blinking and then redraw the list. Position changes move the seek
	 * bar. Now-playing text becomes the title, with empty text turning into the placeholder.
	 * Errors show their message where the title goes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
				intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// On stop a real title is cleared, while the "no track" placeholder stays.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						// Preparing already shows the pause button, so the user can interrupt
						// buffering.
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					case Playing:
						// updateControls restarts the one-second progress loop now that the
						// service reports playing.
						updateControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While the service is stopped and a real title is shown, the new text is
					// replaced by "", so stopped playback shows no title.
					if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playback is running and it is
	 * this playlist's playback, and play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is stored even when no view is found, so it is saved with the instance state and
	 * the title checks elsewhere still see it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private Toast statusToast = null;

	private LocalBroadcastManager localBroadcastManager;

	private static boolean isEnabled = true;

	/**
	 * Starting tint values, used until applyThemeColors replaces them.
	 */
	private int indicatorColor = -536870913;
	private int mainColor = -536870913;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Keys for the instance-state bundle, written in onSaveInstanceState and read in onCreate.
	 */
	private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String STATE_LAST_BAD_TRACK_INFO_HTML = "LastBad7Html";
	private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";

	/**
	 * The list index, current track and player state go to this activity's getPreferences file;
	 * the repeat and shuffle modes go to the shared player file.
	 */
	private static final String SAVED_HISTORY_INDEX = "listIndex";
	private static final String SAVED_CURRENT_TRACK = "currentTrack";
	private static final String SAVED_PLAYER_STATE = "playerState";
	private static final String SAVED_REPEAT_MODE = "REPEAT_MODE";
	private static final String SAVED_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Ids for the managed dialogs, passed to showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. The group picks the action in onContextItemSelected, while the item
	 * id carries the row index, so these values must stay distinct from one another.
	 */
	private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_FROM_CACHE_HERE = 15;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_PLAY_AFTER_DOWNLOAD = 11;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_DELETE = 19;
	private static final int CONTEXT_GROUP_STOP_SYNCING = 18;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	/**
	 * These request codes must keep the same values as RINGTONE, NOTIFICATION and ALARM, because
	 * the sound type itself is passed as the permission request code.
	 */
	private static final int PERMISSION_REQ_SET_RINGTONE = 1;
	private static final int PERMISSION_REQ_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQ_SET_ALARM = 3;
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	/**
	 * Created while the activity is constructed, so it posts to the main thread that runs the
	 * activity.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * The visibility to apply on the blinker's next tick.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Set in onCreate from the default display's rotation; -1 until then.
	 */
	private int displayRotation = -1;
}
