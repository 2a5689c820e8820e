/*
 * Shows one fixed audio playlist as a scrolling list with transport controls: play and pause,
 * previous and next, a seek bar, and shuffle and repeat indicators. Playback runs in AudioService
 * and downloads run in AudioCacheService; both are bound in onStart and unbound in onStop, and
 * commands go to them as startService intents even while bound. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by Audio193311_PlaylistManager, whose results
 * arrive as local broadcasts. Service state changes arrive the same way, and are ignored unless
 * the service is playing this playlist. Shuffle and repeat modes are stored in shared preferences
 * and applied to both the local playlist and the service's playlist; the context menu adds track
 * info dialogs, downloads and setting a track as a ringtone after the needed permissions.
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
import android.content.res.Resources;
import android.graphics.Color;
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

import com.solsarix.bible.luther.Playlist.AdvanceReason;
import com.solsarix.bible.luther.Playlist.RepeatMode;
import com.solsarix.bible.luther.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and, through PlaylistAdapter, as both the
 * row click listener and the row context menu builder; refreshPlaylistAdapter passes this activity
 * into the adapter for those roles.
 */
public class Audio193311 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator  { 

	/**
	 * The same file name goes to the manager's LOAD, SAVE and EXPAND requests and to
	 * createLoadIntent, so loading, saving and expanding all use one stored playlist file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio193311_playlist.json";
	/**
	 * Set as the builder name both in onCreate and in expandPlaylist, so directly built and
	 * expanded playlists carry the same name.
	 */
	private static final String PLAYLIST_NAME = "Audio193311/playlist_47";
	/**
	 * On cache connection this activity's own cache file is merged into the shared
	 * "audio_cache.dat" and then deleted via mergeAndDelete.
	 */
	private static final String CACHE_NAME = "Audio193311_cache.dat";
	/**
	 * 86400000 ms is 24 hours; it is the max age passed to requestLoad from onCreate and
	 * onRestart, except that onCreate passes 0 when a track info dialog is being restored.
	 */
	private static final long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;

	/**
	 * Used to post dialog removal, error toasts and the finished track info dialog from the track
	 * info callbacks, rather than acting on the dialog directly.
	 */
	private final Handler handler = new Handler();

	/**
	 * True only from onServiceConnected until onServiceDisconnected or onStop; playTrack rebinds
	 * when it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Null until the service connects and cleared again in onDestroy, so nearly every use here
	 * checks for null first.
	 */
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences in each onStart; the intents built here pass PLAYER_TYPE 0
	 * directly.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingTask loadingTask;

	/**
	 * Each receiver is registered in onStart only when its field is null and unregistered and
	 * nulled in onStop, so a null field means it is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These views are looked up lazily with findViewById; onStop nulls trackTitleView and the seek
	 * bar, and playTrack nulls trackTitleView, so later uses look them up again.
	 */
	private View trackInfoView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * One Toast is reused by showToast, so quickly toggling shuffle or repeat replaces the text
	 * instead of queueing many toasts.
	 */
	private Toast toast = null;

	/**
	 * Static, so it is shared by every instance of this activity; shouldShowAds asks it with the
	 * key "none".
	 */
	private static AndromoActivity.AdGate adLoader = new AndromoActivity.AdGate();

	private static boolean sInitialized = true;

	/**
	 * The playlist the list shows; it may be swapped for the service's own instance in
	 * onServiceConnected or for a newly loaded one in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * The stored preference wins. loadShuffleMode returns null only when getPrefs gives null, and
	 * otherwise falls back to SEQUENTIAL itself, so the playlist, service and SEQUENTIAL fallbacks
	 * here apply only when no preferences are available.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Same order as getShuffleMode: stored REPEAT_MODE first, then the local playlist, then the
	 * service, then OFF; the later steps run only when getPrefs gives null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Both colours start from the same fixed value and are overwritten by applyThemeColors, which
	 * onCreate calls and applyColors calls again.
	 */
	private int accentColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * Written only by applyColors, and only when the primary colour is not white.
	 */
	private int layoutBackgroundColor;
 
	/**
	 * Set before bindService so repeated onStart calls do not bind twice while a connection is
	 * still pending; onStop also unbinds when only this flag is set.
	 */
	private boolean bindRequested = false;
	/**
	 * Reset to false in onCreate; when true, onServiceConnected or refreshPlaylistAdapter plays
	 * track 0 and clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Remembers that refresh progress was asked for before refreshMenuItem existed;
	 * onCreateOptionsMenu replays it, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true whenever the
	 * playlist can be expanded.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share item is forced into the action bar with its icon; when false it is
	 * removed from the options menu.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Holds the request type while the write-settings screen or the permission dialog is open; -1
	 * means nothing is pending, and every end of that flow resets it.
	 */
	private int pendingRequestType = -1;
	/**
	 * The request values are used as context menu group ids, as permission request codes, and
	 * REQUEST_WRITE_SETTINGS as the startActivityForResult code.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_SHARE = 4;
	private static final int REQUEST_TRACK_INFO = 6;
	private static final int REQUEST_DOWNLOAD_PLAY = 11;
	private static final int REQUEST_DOWNLOAD = 12;
	private static final int REQUEST_DOWNLOAD_CANCEL = 13;
	private static final int REQUEST_PLAY = 14;
	private static final int REQUEST_FOLLOW_LINK = 15;
	private static final int REQUEST_PAUSE = 16;
	private static final int REQUEST_STOP = 17;
	private static final int REQUEST_RESTART = 18;
	private static final int REQUEST_CACHE_DELETE = 19;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Despite the name, requestStoragePermission and requestWriteSettings store the track index
	 * here, and onRequestPermissionsResult passes it to setAsRingtone as the track.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Stays -1 if no default display is returned in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * A track to start automatically, read from saved state or the "AutoPlayTrack" intent extra;
	 * once used it becomes -1, and since the saved value is then -1, recreation does not start it
	 * again.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Only read as the fallback share label, via TrackLabels.getLabel.
	 */
	int lastPlayedIndex = -1;

	/**
	 * Flipped on each blink tick so the label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	// toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The label is looked up lazily and nulled on no path here, but may still be unset
			// when a tick arrives early.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private String statusText;

	/**
	 * The info flow shows DIALOG_GETTING_TRACK_INFO as a progress dialog while a task runs, then
	 * removes it and shows DIALOG_TRACK_INFO with the results.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The showingTrackInfo flag and the trackInfo strings and scroll offset are saved in
	 * onSaveInstanceState and restored in onCreate, so onPrepareDialog can refill the dialog after
	 * recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup is under way; saved as a Parcelable, and its presence
	 * after restore makes onCreate load the playlist with max age 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The last stream url whose status page failed; isNewBad7Html compares against it so that
	 * stream is not asked again.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	private MenuItem refreshMenuItem;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Reads the service position once; -1 means unknown and shows "0:00". It posts itself again
	 * after 1000 ms only while the service is playing, so it stops by itself when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeCurrent("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	//--------------------------------------------------------------

	@Override
	protected final void applyColors(int primary, int accent) {
		// A white primary colour leaves the control bar background as it is; the accent is applied
		// in either case.
		if (primary != Color.WHITE) {
			layoutBackgroundColor = primary;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(layoutBackgroundColor);
		}
		applyThemeColors(accent);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Each entry carries the request type as its group id and the track index as its item id,
		// which onContextItemSelected splits back apart.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(REQUEST_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only when hasTelephony reports a phone radio.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(REQUEST_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(REQUEST_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(REQUEST_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(REQUEST_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public final String[] getActivityClasses() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indexes from the adapter are ignored.
		if (trackIndex < 0) return;
		playTrack(trackIndex);

		String eventName = getEventName();
		String activityTitle = getString(R.string.Audio193311_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio193311");
	}

	@Override
	protected final String getActivityTitle() {

		return getString(R.string.Audio193311_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared gate allows it for the key "none".
		return adLoader.isEnabled(this, "none");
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

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the system settings screen returns: if writing is now allowed and both pending
		// values are set, the flow moves on to the storage permission step; otherwise the pending
		// request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingRequestType, pendingRingtoneType);
				}
			} else {
				pendingRequestType = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		// Play hands the local playlist to the service and starts at the playlist's current index,
		// or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				startService(i);

				String eventName = getEventName();
				String activityTitle = getString(R.string.Audio193311_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio193311");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			// When the service is not on this playlist, previous and next only move the local
			// cursor and redraw the list; nothing starts playing.
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes; setShuffleMode stores the choice and shows
			// the toast.
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * An item id of -1 is passed to the superclass. Otherwise the group id picks the action and
	 * the item id is the track index set in onCreateItemContextMenu; groups not handled here also
	 * go to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) return super.onContextItemSelected(menuItem);
		switch (menuItem.getGroupId()) {
		case REQUEST_TRACK_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					gettingTrackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Ringtone, notification and alarm follow the same path: if the app may write system
		// settings it goes straight to the storage permission step, otherwise it first asks for
		// write settings and resumes in onActivityResult.
		case REQUEST_RINGTONE:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_RINGTONE, itemId);
				} else {
					requestWriteSettings(REQUEST_RINGTONE, itemId);
				}
			}
			break;
		case REQUEST_NOTIFICATION:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_NOTIFICATION, itemId);
				} else {
					requestWriteSettings(REQUEST_NOTIFICATION, itemId);
				}
			}
			break;
		case REQUEST_ALARM:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_ALARM, itemId);
				} else {
					requestWriteSettings(REQUEST_ALARM, itemId);
				}
			}
			break;
		// Share text comes from describeItem; when that is empty, the text falls back to the
		// listening_to string built with the label for lastPlayedIndex.
		case REQUEST_SHARE:
			if (shareMenuEnabled) {
				String shareText = "";
				Intent intent = null;
				AudioItem item;
				if (playlist != null) {
					item = playlist.getItem(itemId);
					if (item != null) {
						shareText = describeItem(item);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastPlayedIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) startActivity(intent);
			}
			break;
		// Downloads skip live streams and items that are not downloadable; with the cache service
		// bound they go straight to it, otherwise an intent starts the service with AUTOPLAY
		// false.
		case REQUEST_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(item.uri);
					} else {
						Intent i = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
						i.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
						startService(i);
					}
				}
			}
			break;
		// Builds a PLAY intent for this track, with the playlist id, the manager's preference
		// prefix, the title when non-empty, and a nested PendingIntent that reloads the playlist
		// file; it is wrapped in a PendingIntent and passed to the cache service with autoplay
		// true.
		case REQUEST_DOWNLOAD_PLAY:
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					int requestCode = RequestCodes.next();

					Playlist p = playlist;
					String title = item.title;

					Intent i = new Intent("com.solsarix.bible.luther.audio.action.PLAY", null, this, AudioService.class);
					i.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
					i.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
					if (p != null) i.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID", p.id);
					i.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX", Audio193311_PlaylistManager.getPreferencePrefix());
					if (title != null && !title.isEmpty()) i.putExtra("com.solsarix.bible.luther.extra.TITLE", title);

					Intent load_intent = Audio193311_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					i.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, i, 0);

					// If the PendingIntent cannot be created, nothing is downloaded and the user
					// sees an error toast.
					if (playPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, playPendingIntent);
						} else {
							i = new Intent("com.solsarix.bible.luther.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
							i.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
							i.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(i);
						}
						String eventName = getEventName();
						String activityTitle = getString(R.string.Audio193311_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio193311");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case REQUEST_DOWNLOAD_CANCEL:
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		case REQUEST_PLAY:
		// Both play and follow-link start the selected track through playTrack.
		case REQUEST_FOLLOW_LINK: {
			playTrack(itemId);
			String eventName = getEventName();
			String activityTitle = getString(R.string.Audio193311_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio193311");
			break;
		}
		case REQUEST_PAUSE:
			// Pause and stop act only when the service is on this playlist and the chosen track is
			// its current one; auto resume is turned off first.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		case REQUEST_STOP:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		case REQUEST_RESTART:
			// Restart seeks to 0 and resets the cached progress when the chosen track is the one
			// playing; for any other track only the cached progress is reset, which needs the
			// bound cache service. The list is redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean update_ui = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
					}
					update_ui = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
					update_ui = true;
				}
				if (update_ui) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case REQUEST_CACHE_DELETE:
			// Deleting goes to the bound cache service directly, or otherwise to a started service
			// with a DELETE intent.
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(item.uri);
					} else {
						Intent i = new Intent("com.solsarix.bible.luther.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
						startService(i);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio193311_activity_title);

		// The music controls are inflated from a ViewStub; if inflation yields no view the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// them; the other buttons only need their listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean adReloadRequired = false;
		// Restores the track info dialog contents, the status text and the refresh flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			adReloadRequired = gettingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Saved state takes precedence over the launching intent's extra; after a track has
			// auto-played, the saved value is -1, so rotation does not restart it.
			autoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1));
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle: an expandable playlist is loaded through it and arrives later
		// as a broadcast, while a fixed one is built here at once. When the manager is busy, only
		// the flags are set and its result arrives by broadcast.
		if (!Audio193311_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio193311_track_types, R.array.Audio193311_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age 0 is passed instead of the one-day limit when a track info dialog or
				// lookup is being restored.
				long max_age = showingTrackInfo || adReloadRequired ? 0 : PLAYLIST_EXPIRATION_MILLISECS;
				requestLoad(max_age);
			} else {
				Context c = this;
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(c);
				builder.name = PLAYLIST_NAME;
				Playlist.PlaylistBuilder b = builder.addTracks(c, R.array.Audio193311_track_files, R.array.Audio193311_track_titles,
						R.array.Audio193311_track_descriptions, R.array.Audio193311_track_types);
				b.expandMode = Playlist.ExpandMode.AUTOMATIC;
				b.shuffleMode = getShuffleMode();
				b.repeatMode = getRepeatMode();
				// The class name is used as the playlist id here and in expandPlaylist, so both
				// ways of building give the same id.
				b.id = this.getClass().getName();
				playlist = b.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio193311_track_types, R.array.Audio193311_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio193311_PlaylistManager.isExpanding(this)) startRefreshProgress();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager winman = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = winman.getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// Color.WHITE is the int -1, which makes applyThemeColors take its accent colour from the
		// toolbar theme.
		applyThemeColors(Color.WHITE);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		// The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
		// can reach its fields; OK and cancel both clear showingTrackInfo so the dialog is not
		// restored later.
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task and discards the managed
			// dialog, so the next lookup creates a fresh one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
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

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is pinned to the action bar with its icon;
		// otherwise it is removed.
		if (shareActionEnabled) {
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
		// The refresh item is kept only when the playlist can be expanded; a progress request that
		// came before the menu existed is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	public void onDestroy() {
		// Stops the blink timer and cancels any info lookup, so neither calls back into the
		// activity after it is destroyed.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Refresh saves the scroll position first, then asks the manager to expand the playlist
		// again and shows refresh progress.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			String eventName = getEventName();
			String activityTitle = getString(R.string.Audio193311_activity_title);

			Analytics.trackEvent("Audio", "Refresh", "Audio193311");
			Analytics.logDetail("Audio", "Refresh", null);

			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat options from the menu apply only when a playlist exists and pass a null
			// message, so they show no toast.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// The share text prefers what the prepared service is playing: listening_to around the
		// now-playing text (unless it is the no_track text), then a space and the item's uri if
		// that is shareable. Otherwise it describes the local current item, and if still empty
		// uses the lastPlayedIndex label.
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, text);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUrl()) {
					if (shareText.length() > 0) shareText += " ";
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeItem(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) { 
				shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastPlayedIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();

		// Saves the scroll position, player state and current track each time the activity leaves
		// the foreground.
		saveListPosition();

		retainingConfig = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Each metadata row has a heading, a divider line and a value, and all three are shown
		// only when the value is non-empty. For example, an empty artist hides the whole artist
		// row.
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle 
							: getString(R.string.track_has_no_title));
				}

				View track_artist_heading = (View) trackInfoView.findViewById(R.id.artist_heading);
				View track_artist_line = (View) trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (track_artist_heading != null) track_artist_heading.setVisibility(View.VISIBLE);
					if (track_artist_line != null) track_artist_line.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (track_artist_heading != null) track_artist_heading.setVisibility(View.GONE);
					if (track_artist_line != null) track_artist_line.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View track_album_heading = (View) trackInfoView.findViewById(R.id.album_heading);
				View track_album_line = (View) trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (track_album_heading != null) track_album_heading.setVisibility(View.VISIBLE);
					if (track_album_line != null) track_album_line.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (track_album_heading != null) track_album_heading.setVisibility(View.GONE);
					if (track_album_line != null) track_album_line.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View track_year_heading = (View) trackInfoView.findViewById(R.id.year_heading);
				View track_year_line = (View) trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (track_year_heading != null) track_year_heading.setVisibility(View.VISIBLE);
					if (track_year_line != null) track_year_line.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (track_year_heading != null) track_year_heading.setVisibility(View.GONE);
					if (track_year_line != null) track_year_line.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View track_shoutcast_heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				View track_shoutcast_line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (track_shoutcast_heading != null) track_shoutcast_heading.setVisibility(View.VISIBLE);
					if (track_shoutcast_line != null) track_shoutcast_line.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (track_shoutcast_heading != null) track_shoutcast_heading.setVisibility(View.GONE);
					if (track_shoutcast_line != null) track_shoutcast_line.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View track_description_heading = (View) trackInfoView.findViewById(R.id.description_heading);
				View track_description_line = (View) trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (track_description_heading != null) track_description_heading.setVisibility(View.VISIBLE);
					if (track_description_line != null) track_description_line.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is posted to the scroll view so it runs
							// after the dialog lays out its new text.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (track_description_heading != null) track_description_heading.setVisibility(View.GONE);
					if (track_description_line != null) track_description_line.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Live streams use a StreamInfoTask unless their url last failed, in which case empty
			// metadata is shown at once. Other items use an AssetInfoTask when they are assets and
			// a FileInfoTask otherwise.
			final AudioItem getting_info_item = gettingTrackInfoItem;
			if (getting_info_item != null) {
				if (getting_info_item.type.isLiveStream()) {
					if (isNewBad7Html(getting_info_item.uri)) {
						gettingTrackInfoItem = getting_info_item;
						MediaCallbacks.Listener listener = new MediaCallbacks.Listener() {
							public void onError(String streamUrl, int code) {
								// A stream without a usable status page is not asked again.
								if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
									lastBadHtml = streamUrl;
								}
							}

							public void onMetadata(TrackMetadata2 info) {
								showTrackInfo(getting_info_item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { getting_info_item.uri });
					} else {
						showTrackInfo(getting_info_item, TrackMetadata2.empty());
					}
				} else {
					gettingTrackInfoItem = getting_info_item;
					MetadataCallback listener = new MetadataCallback() {
						public void onMetadataLoaded(TrackMetadata info) {
							// Runs on the UI thread. The file's tags fill artist, album and year;
							// without tags they stay empty.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							trackInfoTitle = getting_info_item.title;
							trackInfoArtist = (info != null ? info.artist : "");
							trackInfoAlbum = (info != null ? info.album : "");
							trackInfoYear = (info != null ? info.year : "");
							trackInfoShoutcast = "";
							trackInfoDescription = getting_info_item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};
					if (getting_info_item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetPath = getting_info_item.uri;
							// Asset paths are relative to the playlist folder when one is set; for
							// example folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							// If the asset cannot be opened, the task state is cleared and the
							// error is posted, so the progress dialog being prepared is removed
							// after it has been shown.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showingTrackInfo = false;
										String message = getString(R.string.error_getting_track_info);
										Toast.makeText(Audio193311.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { getting_info_item.uri });
					}
				}
			} else {
				// A missing item posts the same error path and logs an analytics detail.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							showingTrackInfo = false;
							String message = getString(R.string.error_getting_track_info);
							Toast.makeText(Audio193311.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes, resolved
		// through getShuffleMode and getRepeatMode.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleSubMenu != null) {
				ShuffleMode mode = getShuffleMode();
				int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleSubMenu.findItem(id);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem modeItem = repeatSubMenu.findItem(id);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On a grant, the stored track index is set as ringtone, notification or alarm sound according
	 * to the request code; the pending values are cleared afterwards in every case, including a
	 * denial and the default branch.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRingtoneType = -1;
	}

	protected void onRestart() {
		super.onRestart();
		// On return, an expandable playlist is refreshed according to the manager's stored status:
		// EXPANDED expands again, SAVED loads with the one-day limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio193311_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestLoad(PLAYLIST_EXPIRATION_MILLISECS);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putInt("AutoPlayTrack", autoPlayTrack);
		if (gettingTrackInfoItem != null) out.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		out.putString("LastBad7Html", lastBadHtml);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds both services once per start; onServiceConnected then reconciles the playlists and
		// handles any pending auto play.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent i = new Intent("com.solsarix.bible.luther.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound beside it, so downloads and deletions go to it directly.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The three receivers are local broadcasts, so only this app's components can reach them.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Runs before the services connect, so it first shows the no-track state;
		// onServiceConnected calls it again.
		updateControls();
	}

	public void onStop() {
		super.onStop();
		// An expandable playlist is saved when leaving, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio193311_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Captured before bindRequested is cleared, because the cache bind was requested together
		// with the audio bind in onStart and must be released even if it has not connected yet.
		boolean bindingsHeld = bindRequested;
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || bindingsHeld) {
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
		// These views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh item and clears the pending progress flag.
		stopRefreshProgress();
	}

	protected void onUserLeaveHint() {}

	/**
	 * Produces "audio_event".
	 */
	private static String getEventName() {

		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * True only when the service is bound and its playlist is the same as the one shown here, as
	 * decided by isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * False for a null url or for the url that last failed; for example after stream X fails with
	 * a bad page, the next lookup for X skips the network task.
	 */
	private boolean isNewBad7Html(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		// Applies the mode to the service and the local playlist, updates the indicator, commits
		// REPEAT_MODE to preferences, and shows a toast only for a non-empty message.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * The local list is shuffled. The service's list is shuffled only when hasSameOrder reports
	 * it differs from the local one, so one list is not shuffled twice. The mode is stored under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !p.hasSameOrder(playlist)) p.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Both time setters look the label up lazily and do nothing when the layout has no such view.
	 */
	private void setTimeTotal(String message) {
		if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setText(message);
		}
	}

	private void setTimeCurrent(String message) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(message);
		}
	}

	/**
	 * Also makes the label visible again, since the timer may have stopped on an invisible tick.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}			
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The binder's service reference is cast to AudioService; the null checks below cover the
		// case where it yields nothing.
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateControls();

			// Restarts the blinking time label when the service is paused on this playlist.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) blinkTimer.start();
				}
			}

			// If the service has no playlist or an empty one, it gets the local playlist. If it
			// already holds this playlist, the activity adopts the service's instance so the list
			// shows the order and current track actually being played.
			if (playlist != null && audioService != null) {
				Playlist audioService_playlist = audioService.getPlaylist();
				if (audioService_playlist == null || audioService_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(audioService_playlist)) {
					playlist = audioService_playlist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(audioService_playlist);
				}
				// Because && binds tighter than ||, the auto-play track starts when the service is
				// stopped, or when it is paused on another playlist; in either case the request is
				// then consumed.
				if (autoPlayTrack >= 0) {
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

			// Indicators are refreshed last, after the playlist may have been swapped.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The cache service is switched to the shared "audio_cache.dat" file, and this activity's
		// own cache file is merged into it and deleted.
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_NAME);
		}
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			loadingTask = null;
		}
	};

	/**
	 * True only with the cache service bound and a non-empty path whose file exists at the
	 * location getItemPath gives.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is on this playlist, so playback of
			// another playlist does not change these controls.
			if (!isPlayingThisPlaylist()) return;

			if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
				String audio_state = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
				intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// Enum.valueOf throws for any other string or for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audio_state);
				switch (state) {
				// Preparing shows the new title, the pause button and a zeroed position; Paused
				// starts blinking; Stopped resets the bar and time and clears the title unless it
				// is the no_track text. The list is redrawn after every state.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setTimeCurrent("0:00");
					break;
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) blinkTimer.start();
					break;
				case Stopped:
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setTimeCurrent("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates only move an existing seek bar; they do not look it up.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			} else if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. When the service is stopped and the
				// label shows anything other than no_track, the new text is replaced by an empty
				// title.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) message = "";
					}
				setTrackTitle(message);
			} else if ("com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {}

		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {}

		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {}

		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			// Whether the service plays this playlist is decided before the playlist field is
			// replaced; a service with no playlist counts as playing it. The old repeat and
			// shuffle modes are read first and copied onto the loaded playlist.
			if ("com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean is_playing_this_playlist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loaded_playlist = Audio193311_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null) {
					playlist = loaded_playlist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is saved again through the manager, after the
					// adapter and indicators are updated.
					savePlaylist();
					if (is_playing_this_playlist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					// Restores blinking if the service is paused on this playlist after the swap.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			} else if ("com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is built by expanding it instead.
				expandPlaylist();
			} else if ("com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that the expanded playlist is not saved
				// here and the refresh progress is stopped afterwards.
				boolean is_playing_this_playlist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loaded_playlist = Audio193311_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null) {
					playlist = loaded_playlist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (is_playing_this_playlist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.solsarix.bible.luther.Audio193311.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Only ERROR_EXPANDING has an effect, and it ends the refresh progress; the STATUS
				// extra must hold an exact PlaylistStatus name.
				String status_str = intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
				if (status_str != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(status_str);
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

	// keeps the track position of the service's playlist when it is replaced by a newly loaded one
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Callers assign the playlist field before calling, so the identity check compares the
		// service's playlist with the new one. A different playlist on the service returns early;
		// the same one keeps its current item if found by item or uri, and then the new playlist
		// gets the service's player state and replaces the service's playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) index = newPlaylist.indexOfUri(item.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The first call creates the adapter, and later calls swap its playlist. The saved scroll
	 * position is then restored, and a pending auto play starts under the same
	 * stopped-or-paused-elsewhere rule as onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, 
					this, this, playlist, R.layout.audio_list_row_audio193311));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean is_playing_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !is_playing_this_playlist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean is_playing_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !is_playing_this_playlist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file if it is younger than the given
	 * age; the result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestLoad(long max_age_millisecs) {
		Intent i = new Intent("com.solsarix.bible.luther.Audio193311.PlaylistManager.action.LOAD", null, this, Audio193311_PlaylistManager.class);
		i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
		startService(i);
	}
	/**
	 * The playlist is handed to the manager before the service starts, so the SAVE request writes
	 * this instance.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.solsarix.bible.luther.Audio193311.PlaylistManager.action.SAVE", null, this, Audio193311_PlaylistManager.class);
		i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio193311_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * A missing PLAYLIST_MODE entry reads as SEQUENTIAL; a stored string must be an exact constant
	 * name for valueOf.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode_str = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(mode_str);
		}
		return mode;
	}
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode_str = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(mode_str);
		}
		return mode;
	}

	/**
	 * A titled item becomes "title (artist, album, year)" with only the non-empty parts, for
	 * example "T (A, Y)" when the album is empty. An untitled item uses its uri, a shareable url
	 * is appended only to titled items, and the result is wrapped in listening_to unless it is
	 * empty.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String name = item.title;
			String artist = item.artist;
			String album = item.album;
			String copyright = item.year;
			boolean has_title = name != null && name.length() > 0;
			if (has_title) {
				boolean has_artist = artist != null && artist.length() > 0;
				boolean has_album = album != null && album.length() > 0;
				boolean has_copyright = copyright != null && copyright.length() > 0;
				boolean has_info = has_artist || has_album || has_copyright;
				String info = name;
				if (has_info) {
					info += " (";
					if (has_artist) {
						info += artist;
						if (has_album) info += ", " + album;
						if (has_copyright) info += ", " + copyright;
					} else if (has_album) {
						info += album;
						if (has_copyright) info += ", " + copyright;
					} else if (has_copyright) {
						info += copyright;
					}
					info += ")";
				}
				description = info;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
			if (has_title && item.hasShareableUrl()) {
				if (description.length() > 0) description += " ";
				description += item.uri;
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : description;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony unless the type is not a ringtone. The first failing check shows its toast;
	 * otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int track_index, int ringtone_type_id) {
		boolean external_storage_mounted = isExternalStorageMounted();
		if (external_storage_mounted) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(track_index) ? playlist.getItem(track_index) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || ringtone_type_id != RingtoneManager.TYPE_RINGTONE) {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", ringtone_type_id);
							startService(i);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtone_type_id));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtone_type_id));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android M no runtime check applies, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean can_write_settings = true; 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can_write_settings = Settings.System.canWrite(this);
		}
		return can_write_settings;
	}
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtone_type_id) {
		int res_id;
		switch (ringtone_type_id) {
		case RingtoneManager.TYPE_RINGTONE:
			res_id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			res_id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			res_id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtone_type_id);
		}
		return getString(res_id);
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and the no_track
	 * comparisons see the latest text.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void updateControls() {
		// When this playlist is playing and prepared, the bar's max is the track duration, the
		// title is filled if none is shown, and the progress updater is scheduled while playing.
		// Otherwise everything is reset to the no-track state and the list is redrawn.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String message;
					if (position != -1) {
						seekBar.setProgress(position);
						message = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						message = "0:00";
					}
					setTimeCurrent(message);
					position = audioService.getDuration();
					message = position != -1 ? TimeFormatter.format(position) : "0:00";
					setTimeTotal(message);
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {}
					public void onStopTrackingTouch(SeekBar seekBar) {}
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so the setProgress calls from the updater and
						// broadcasts do not send seeks back to the service.
						if (audioService == null || !fromUser) return;
						if (isPlayingThisPlaylist()) audioService.seekTo(progress);
						setTimeCurrent(TimeFormatter.format(progress));
					}
				});
				updatePlayPauseButtons((audioService.isPlaying()));
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String position = "0:00";
				setTimeCurrent(position);
				setTimeTotal(position);
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void applyThemeColors(int color) {
		// -1, that is Color.WHITE, takes the accent from the toolbar theme's text colour when that
		// theme resolves, and keeps the old accent if it does not. The indicators get the theme's
		// secondary colour for that accent.
		if (color == -1) {
			int toolbar_theme_res_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme_res_id != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme_res_id));
			}
		} else {
			accentColor = color;
		}
		indicatorColor = accentColor;
		int toolbar_theme_res_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme_res_id != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar_theme_res_id), accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView track_title = (TextView) findViewById(R.id.track_title);
		if (track_title != null) track_title.setTextColor(accentColor);
		TextView time_current = (TextView) findViewById(R.id.time_current);
		if (time_current != null) time_current.setTextColor(accentColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null) time_total.setTextColor(accentColor);
	}

	/**
	 * Shuffle on keeps the current drawable and uses the accent tint; any other mode resets the
	 * shuffle drawable and uses the indicator tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable
	 * with the accent tint, and OFF uses it with the indicator tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (mode) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only for this playlist, and exactly one of play and pause is made visible
		// when both views exist.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (!isPlaying) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private void playTrack(int trackIndex) {
		// The index is set on the playlist before the adapter is asked for the item; without an
		// item or a bound service nothing is played.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) item = adapter.getItem(trackIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", trackIndex);
			startService(i);
			trackTitleView = null;
			// When not bound, the play intent itself is used to bind, and onServiceConnected later
			// updates the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Task state is cleared at once, and the dialog swap is posted to the handler. Only metadata
	 * that is non-null and not the TrackMetadata2.empty() instance adds the song title and the
	 * status lines; artist, album and year are always emptied for streams.
	 */
	private void showTrackInfo(final AudioItem getting_track_info_item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (metadata != null && metadata != TrackMetadata2.empty()) {
						String crlf = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = getting_track_info_item.title + crlf + crlf + metadata.getSongTitle();
						} else {
							trackInfoTitle = getting_track_info_item.title;
						}
						trackInfoShoutcast = 
								getString(metadata.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
										+ crlf + getString(R.string.metadata_current_listeners,
												metadata.currentListeners, metadata.uniqueListeners)
												+ crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
												+ crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners)
												+ crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = getting_track_info_item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = getting_track_info_item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The label records whether the stream url is still new against lastBadHtml.
					String label = isNewBad7Html(getting_track_info_item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logDetail("Audio", "Show Track Info", label);
				}
			});
		}
	}

	/**
	 * Stores the pending request, then either shows a rationale dialog, asks the system directly
	 * with the request code as permission code, or, when the permission is already held, acts at
	 * once and clears the pending values; the asynchronous cases finish in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, int track_index) {
		pendingRequestType = requestCode;
		pendingRingtoneType = track_index;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio193311.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						case DialogInterface.BUTTON_NEUTRAL:
						default:
							pendingRequestType = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
			case REQUEST_RINGTONE:
				setAsRingtone(track_index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setAsRingtone(track_index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setAsRingtone(track_index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * OK opens the system write-settings screen for this package, whose result returns through
	 * onActivityResult; cancel or dismissal drops the pending request.
	 */
	private void requestWriteSettings(int requestCode, int track_index) {
		pendingRequestType = requestCode;
		pendingRingtoneType = track_index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:com.solsarix.bible.luther"));
					startActivityForResult(i, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				case DialogInterface.BUTTON_NEUTRAL:
				default:
					pendingRequestType = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
		.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener).create().show();

	}

	/**
	 * Seeds the manager with an empty playlist that carries the name, modes and id, then passes
	 * the resource arrays and asks it to save after expanding. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, both of which end the refresh progress.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.solsarix.bible.luther.Audio193311.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193311_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this); 
		builder.name = PLAYLIST_NAME;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio193311_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193311_track_files);
		i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193311_track_titles);
		i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193311_track_descriptions);
		i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193311_track_types);
		i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshProgress();
	}

	/**
	 * getPreferences(Context.MODE_PRIVATE) is this activity's private preference file. Without a stored listIndex,
	 * the list scrolls to 0.
	 */
	private void restoreListPosition() {
		int listPosition = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			listPosition = prefs.getInt("listIndex", listPosition);
			if (layoutManager != null) layoutManager.scrollToPosition(listPosition);
		}
	}

	private void saveListPosition() {
		if (layoutManager == null) return;
		// When no row is fully visible, position 0 is stored; the player state and current track
		// are stored only when a playlist exists.
		int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listPosition == RecyclerView.NO_POSITION) listPosition = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listPosition);
				if (playlist != null) {

					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, shared across activities that use the
	 * name, while the list position lives in this activity's own preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.solsarix.bible.luther.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Without the menu item yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// brings the cache states of the playlist's items in line with the files and the playback state
	final class CacheSyncTask extends AsyncTask {
		Audio193311 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoQueueEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoQueueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item is marked STREAMING, PLAYING or PAUSED to match the
							// service; when the service is neither playing nor paused it is left
							// unchanged.
							if (playingThisPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										playState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									playState = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(url, playState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
