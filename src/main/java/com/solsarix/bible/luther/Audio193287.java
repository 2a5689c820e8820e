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
import android.content.res.Resources;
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

public class Audio193287 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	private static boolean initialized;
	/**
	 * Shared by every instance and created once in the static initializer; shouldShowAds asks it
	 * with the key "none".
	 */
	private static AndromoActivity.AdGate adGate;
	/**
	 * Last primary color passed to applyColors other than -1; it becomes the background of the
	 * music controls bar.
	 */
	private int barColor;
	/**
	 * Text last handed to setTrackTitle, kept even when the view is missing so it can be saved
	 * under "StatusText". Several methods compare it with the no_track string to decide whether
	 * the service's now-playing text may replace it.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
	 * the binding; almost every use null-checks it because commands may arrive before the
	 * connection completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * When this is null, cache actions fall back to starting AudioCacheService with an explicit
	 * intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so its loop stops at the next isCancelled check.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and refilled by onPrepareDialog
	 * every time the dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields are the contents of dialog 2. They are filled by showTrackInfo or the
	 * file metadata callback, saved in onSaveInstanceState so the dialog can be rebuilt after
	 * recreation, and an empty or null value hides its whole section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched while progress dialog 3 is up; a non-null value means
	 * a fetch is in flight, and it is saved as the "GettingTrackInfo" parcelable so onCreate can
	 * tell.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; cancelled when dialog 3 is cancelled or the activity is destroyed,
	 * and cleared once a result is shown.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Stream URL whose 7.html lookup last failed; isNewTrackInfoHtml compares against it so that
	 * stream gets the empty metadata path instead of a repeated lookup.
	 */
	volatile String lastBad7Html;
	/**
	 * True when Playlist.isExpandable reports that the resource tracks need expanding; such
	 * playlists are loaded, expanded and saved through the playlist manager and get a refresh menu
	 * action.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit track is pending, the first track is played once both the service
	 * and the playlist are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu entry, kept only when needRefreshAction is set; while it is null,
	 * showRefreshSpinner can only record startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it; also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; both its OK button and cancelling clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * In-memory playlist shown by the adapter. It can be replaced by the service's own instance
	 * when both are the same playlist, or by the playlist the manager loaded or expanded.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingTask cacheClient;
	// Controls
	private SeekBar seekBar;
	/**
	 * The control views are looked up lazily by findViewById on first use; seekBar and trackTitle
	 * are set to null in onStop so they are looked up again afterwards.
	 */
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index passed to TrackLabels.getLabel for the share fallback text. This class never assigns it
	 * after the constructor.
	 */
	int trackIndex;
	// Permission request parameters
	private int pendingType;
	/**
	 * pendingType holds 1, 2 or 3 for ringtone, notification or alarm and is also used as the
	 * permission request code; pendingIndex is the playlist position. Both are -1 when no request
	 * is pending.
	 */
	private int pendingIndex;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;
	/**
	 * Reused by showToast so that quick repeated toggles replace the visible text instead of
	 * queuing several toasts.
	 */
	private Toast toast;
	/**
	 * Tint colors for the controls; the constructor value is replaced by applyThemeColor, which
	 * onCreate calls with -1 and applyColors with the accent color.
	 */
	private int primaryColor;
	private int accentColor;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is set.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Feature switches fixed in the constructor: the three sound options are off and both share
	 * options are on; they decide which context menu entries appear and which selections are acted
	 * on.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareItemEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Flipped on every blinker tick so the elapsed time alternates between visible and hidden.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the activity and used to post dialog and toast work so it runs after the
	 * current callback returns.
	 */
	private final Handler uiHandler;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation;
	/**
	 * Track index requested by the "AutoPlayTrack" extra or restored from saved state; -1 means
	 * none. It is consumed, and reset to -1, by whichever of onServiceConnected or refreshList
	 * first finds both the service and the playlist.
	 */
	private int pendingAutoPlayTrack;
	// Service connections
	private ServiceConnection audioConnection;
	/**
	 * The cache service connection records the binding and points the service at its cache files.
	 */
	private ServiceConnection cacheConnection;
	/**
	 * Started while playback of this playlist is paused, and stopped by stopBlinking and
	 * onDestroy.
	 */
	private BlinkTimer blinker;
	/**
	 * Updates the seek bar and elapsed time and reposts itself every 1000 ms as long as the
	 * service reports it is playing.
	 */
	private Runnable progressUpdater;

	public Audio193287() {
		super();
		trackIndex = -1;
		pendingType = -1;
		pendingIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		// Tint values kept until applyThemeColor runs from onCreate.
		primaryColor = -536870913;
		accentColor = -536870913;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareItemEnabled = true;
		shareMenuEnabled = true;
		blinkVisible = false;
		uiHandler = new Handler();
		lastRotation = -1;
		pendingAutoPlayTrack = -1;
		// Whenever the service hands over its playlist, the service's startPosition is reset and
		// autoResume is turned off; the same pair recurs wherever this class gives the service a
		// playlist.
		audioConnection = new ServiceConnection() {
			// Runs when the playback service binding completes, and reconciles the service's
			// playlist with the one this activity holds.
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The service instance is taken from the binder's serviceRef; the null checks
				// below cover a null result.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				// The controls are refreshed now because the seek bar, title and buttons depend on
				// the service state.
				updateControls();
				// A service already paused on this playlist starts the blink straight away, so the
				// paused state is visible after returning to the screen.
				if (audioService != null && isPlayingPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When both describe the same playlist, the service's instance is adopted
						// and given to the adapter, so the list shows the service's current index
						// and state rather than a stale copy.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Our in-memory playlist is the same playlist loaded by the service
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// The service does not have a playlist for us.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					// An explicit autoplay index wins over autoPlayPending. It plays only if the
					// service is stopped, or paused on a different playlist: a track of this
					// playlist that is paused is left alone. Either way the request is consumed so
					// it does not fire again.
					if (pendingAutoPlayTrack >= 0) {
						if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
							playTrack(pendingAutoPlayTrack);
						}
						pendingAutoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
				// Indicators are redrawn from the persisted modes, which getShuffleMode and
				// getRepeatMode read before any playlist value.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
					IBinder service) {
				// The shared cache file is selected first, and then the per-activity cache file
				// name is passed to mergeAndDelete.
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				audioCacheService.selectCacheFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio193287_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				// The cache client is dropped together with the binding.
				cacheClient = null;
			}
		};
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Each tick shows the elapsed time when blinkVisible is true and hides it
				// otherwise, then flips the flag, so successive ticks alternate.
				if (timeCurrent != null) {
					timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Returning without reposting ends the update loop; onStop nulls seekBar, so the
				// loop stops once the activity is no longer visible.
				if (audioService == null) {
					return;
				}
				if (seekBar == null) {
					return;
				}
				int millis = audioService.getCurrentPosition();
				// -1 means the service has no position; the progress is still set, which
				// ProgressBar clamps to its minimum, and the time shows 0:00.
				if (millis != -1) {
					seekBar.setProgress(millis);
					String timeText = TimeFormatter.format(millis);
					setCurrentTime(timeText);
				} else {
					seekBar.setProgress(millis);
					setCurrentTime("0:00");
				}
				// The loop continues only while playing; after a pause or stop it is restarted by
				// updateControls.
				if (audioService.isPlaying()) {
					// Update once per second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		};
	}

	static {
		// Runs once when the class is loaded, so every instance shares the same ad gate.
		initialized = true;
		adGate = new AndromoActivity.AdGate();
	}

	// AndromoActivity overrides

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio193287_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared gate allows them for the key "none".
		return adGate.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds dialog 2, the track info view with an OK button, and dialog 3, an indeterminate
	 * progress dialog shown while metadata is fetched; other ids go to the superclass. Both ways
	 * of closing dialog 2 clear showingTrackInfo, so it is not reshown after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int dialog) {
		Dialog d;
		int messageId;
		final ProgressDialog progress;
		switch (dialog) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				d = new AlertDialog.Builder(this)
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
			case 3:
				progress = new ProgressDialog(this);
				d = progress;
				messageId = R.string.getting_track_info;
				String message = getString(messageId);
				progress.setMessage(message);
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and clears its state;
				// removeDialog discards the cached dialog rather than only hiding it, so the next
				// showDialog(3) builds it afresh.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				d = super.onCreateDialog(dialog);
				break;
		}
		return d;
	}

	/**
	 * For dialog 2 it fills the title and five optional sections; for dialog 3 it starts the
	 * metadata fetch, so the fetch begins each time the progress dialog is shown, including when
	 * it is restored after recreation.
	 */
	@Override
	protected void onPrepareDialog(int dialog, Dialog aDialog) {
		super.onPrepareDialog(dialog, aDialog);
		if (dialog == 2) {
			// Nothing is filled unless the dialog is meant to be showing and its view has been
			// inflated.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView =
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or missing title falls back to the track_has_no_title string rather
					// than an empty line.
					String text =
							trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(text);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, trackInfoShoutcast, description) follows the
				// same rule: its heading, divider line and text are shown only for a non-empty
				// value and set to GONE otherwise, so no empty headings remain.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the new text has been laid
						// out; trackInfoScrollY is the offset captured in onSaveInstanceState, or
						// 0 for a freshly opened dialog.
						final ScrollView scroll =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialog == 3) {
			// The item is captured in a final local because the callbacks below run later, after
			// pendingItem has been cleared.
			final AudioItem item = pendingItem;
			if (item == null) {
				// The removal and toast are posted so they run after onPrepareDialog returns,
				// since the dialog is still being shown at this point.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio193287.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
				return;
			}
			// Live streams get server statistics through StreamInfoTask unless their URL is the
			// one that last failed; in that case empty metadata is shown at once, leaving just
			// title and description.
			if (item.type.isLiveStream()) {
				String currentTrackInfoHtml = item.uri;
				if (isNewTrackInfoHtml(currentTrackInfoHtml)) {
					pendingItem = item;
					// The task reports a missing or unusable 7.html through onError before its result.
					StreamInfoTask streamTask = new StreamInfoTask(new MediaCallbacks.Listener() {
						// showTrackInfo clears the task state and posts its UI work through
						// uiHandler.
						@Override
						public void onMetadata(TrackMetadata2 info) {
							showTrackInfo(item, info);
						}

						@Override
						public void onError(String streamUrl, int code) {
							// Remember a stream whose 7.html gave nothing so it is not queried again
							if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
								lastBad7Html = streamUrl;
							}
						}
					});
					metadataTask = streamTask;
					streamTask.execute(item.uri);
				} else {
					showTrackInfo(item, TrackMetadata2.empty());
				}
				return;
			}
			pendingItem = item;
			MetadataCallback fileInfoListener = new MetadataCallback() {
				@Override
				public void onMetadataLoaded(TrackMetadata info) {
					// Runs on the UI thread. The file's tags fill artist, album and year; without
					// tags they stay empty.
					removeDialog(3);
					// Clearing metadataTask and pendingItem marks the fetch as finished, so
					// onSaveInstanceState no longer saves a pending item.
					metadataTask = null;
					pendingItem = null;
					trackInfoTitle = item.title;
					trackInfoArtist = (info != null ? info.artist : "");
					trackInfoAlbum = (info != null ? info.album : "");
					trackInfoYear = (info != null ? info.year : "");
					// Files have no stream statistics, so that section is emptied and stays
					// hidden.
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
				}
			};
			// Assets are opened through the asset manager; the path is the playlist folder plus
			// the item uri, for example folder "tracks" and uri "a.mp3" give "tracks/a.mp3", and
			// with no or an empty folder the uri alone is used.
			if (item.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
				metadataTask = assetTask;
				try {
					String pathname = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					String filename;
					if (folder == null || "".equals(folder)) {
						filename = pathname;
					} else {
						filename = folder + "/" + pathname;
					}
					assetTask.execute(getAssets().openFd(filename));
				} catch (IOException e) {
					// If the asset cannot be opened, the fetch state is cleared and the progress
					// dialog is replaced by an error toast.
					e.printStackTrace();
					metadataTask = null;
					pendingItem = null;
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								Toast.makeText(Audio193287.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				return;
			}
			// Anything that is neither a live stream nor an asset is read from its uri by
			// FileInfoTask.
			FileInfoTask fileTask = new FileInfoTask(fileInfoListener);
			metadataTask = fileTask;
			fileTask.execute(item.uri);
		}
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A primary color of -1 leaves the controls bar background unchanged. The accent argument
	 * becomes the tint base in applyThemeColor, where -1 means the toolbar theme's text color.
	 */
	@Override
	protected final void applyColors(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			barColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(barColor);
			}
		}
		applyThemeColor(accentColor);
	}

	/**
	 * Besides the superclass ads, a banner is loaded into the content ad layout.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Menu group ids encode the action and item ids carry the row position; onContextItemSelected
	 * reads both back. Groups added here are 6 for track info, 1 ringtone, 2 notification, 3 alarm
	 * and 4 share, each gated by its switch, with the ringtone also requiring telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		// A row without an item gets a generic header and no track info entry, while the sound and
		// share entries are still offered.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareItemEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int track) {
		if (track < 0) {
			return;
		}
		playTrack(track);
		eventName();
		getString(R.string.Audio193287_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio193287");
	}

	// Lifecycle methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and the list, restores dialog and flag state from the bundle, takes
		// the autoplay request, and then either builds the playlist directly or asks the playlist
		// manager for it.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio193287_activity_title);
		// The controls layout is inflated into the stub; with NO_ID as inflated id the inflated
		// view keeps the id from its own layout, and the stub is hidden if inflation gives
		// nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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
		// Fixed size lets the list skip relayout of itself when only item contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean gettingTrackInfo;
		// A saved pending item means a dialog 3 fetch was running, so it counts as getting track
		// info just like a showing dialog 2 does.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// See if there was an intent that requests autoplay
		Intent i = getIntent();
		if (i != null) {
			// Saved state wins over the intent extra: after a rotation the saved value is -1 once
			// the request was consumed, so the launch intent's track does not play a second time.
			pendingAutoPlayTrack = (savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: i.getIntExtra("AutoPlayTrack", -1));
			i.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is already loading or expanding this playlist, nothing new is started and
		// its broadcast will deliver the playlist.
		if (!Audio193287_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio193287_track_types,
					R.array.Audio193287_track_files);
			// For example, on a fresh start with no dialog the load accepts a file up to
			// DateUtils.DAY_IN_MILLIS old, while a restored track info dialog passes 0.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A plain playlist is built at once from the four resource arrays, with the
				// persisted shuffle and repeat modes and the class name as id.
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.name = "Audio193287/playlist_35";
				Playlist.PlaylistBuilder builder = b.addTracks(this, R.array.Audio193287_track_files,
						R.array.Audio193287_track_titles,
						R.array.Audio193287_track_descriptions,
						R.array.Audio193287_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these flags; after recreation the bundle values read
			// above are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio193287_track_types,
						R.array.Audio193287_track_files);
			}
			// The spinner is shown again while the manager is still expanding.
			if (Audio193287_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the primary tint from the toolbar theme's text color.
		applyThemeColor(-1);
	}

	/**
	 * Binds the two services and registers the receivers; each receiver field doubles as a
	 * "registered" flag and is null only between onStop and the next onStart.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The serviceBinding guard prevents a second bind when onStart runs again before the first
		// connection has arrived.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.solsarix.bible.luther.audio.action.START", null, this,
					AudioService.class);
			// The start intent names the START action and player type 0.
			i.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound beside it, so downloads and deletions go to it directly.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		// All three receivers use LocalBroadcastManager, so only broadcasts sent within this
		// process reach them.
		if (audioReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.solsarix.bible.luther.broadcast.STATE_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.POSITION_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.TRACK_CHANGED");
			filter.addAction("com.solsarix.bible.luther.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solsarix.bible.luther.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.solsarix.bible.luther.Audio193287.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.solsarix.bible.luther.Audio193287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.solsarix.bible.luther.Audio193287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.solsarix.bible.luther.Audio193287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.solsarix.bible.luther.Audio193287.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Besides the dialog and flag state, the autoplay index is saved; it is -1 once consumed, so a
	 * consumed request is not restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("AutoPlayTrack", pendingAutoPlayTrack);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while dialog 2 is up; otherwise the stored field
		// value is saved as it is.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The first fully visible row is saved each time the activity is paused, so
	 * restoreListPosition can return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainedInstance = false;
	}

	/**
	 * Saves an expandable playlist, cancels the cache task, unbinds both services, unregisters the
	 * receivers and drops view references.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The save is skipped while the manager is already saving or expanding, so this write does
		// not interleave with one already in progress.
		if (playlistExpandable && !Audio193287_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The cache service was bound in the same onStart step as the playback service, so a
		// still-pending playback bind means the cache bind may be pending too and must also be
		// unbound; the value is copied before the flags are reset.
		boolean cacheBinding = serviceBinding;
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling these ends the progressUpdater loop and forces fresh lookups after the next
		// onStart.
		trackTitle = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * Cancels a running metadata fetch and stops the blinker before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * The share entry is pinned as an always-visible action when enabled and removed otherwise.
	 * The refresh entry is kept only when a refresh action is needed, and a spinner requested
	 * before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Checks the radio entries that match the current modes; any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * result true marks the item as handled here; items left false, including both shuffle
	 * entries, are also passed to the superclass. The null message means menu changes show no
	 * toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Playlist.ShuffleMode mode;
		String s = null;
		Playlist.RepeatMode rmode;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
						show();
				result = true;
				break;
			case R.id.stop:
				// Stop is sent as a started intent with the service's own stop action.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding so the refreshed list can scroll
				// back to it.
				saveListPosition();
				expandPlaylist();
				eventName();
				getString(R.string.Audio193287_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio193287");
				Analytics.logDetail("Audio", "Refresh", null);
				result = true;
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, s);
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, s);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					rmode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(rmode, s);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					rmode = Playlist.RepeatMode.OFF;
					setRepeatMode(rmode, s);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					rmode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(rmode, s);
					result = true;
				}
				break;
			case R.id.share:
				// Share text comes from the service when it is prepared: for a now-playing title
				// "Track A" the text is listening_to with "Track A", followed by a space and the
				// item uri when the item has a shareable URL. Otherwise the playlist's current
				// item is described by describeTrack.
				String track = "";
				String chooser;
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is excluded so the text never claims to be
					// listening to "no track".
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						track = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUrl()) {
						if (track.length() > 0) {
							track = track + " ";
						}
						track = track + item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					track = describeTrack(item2);
				}
				// describeTrack returns "" for an item with neither title nor URL, so this fallback
				// also covers that item.
				chooser = track;
				if (chooser.length() == 0) {
					chooser = getString(R.string.listening_to,
							TrackLabels.getLabel(this, trackIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, chooser);
				startActivity(shareIntent);
				result = true;
				break;
			default:
				break;
		}
		if (result) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu, with the item id as playlist
	 * position; -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int group = menuItem.getGroupId();
		// Track info only records the item and shows dialog 3; onPrepareDialog then starts the
		// fetch for it.
		if (group == 6) {
			// Track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					pendingItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		switch (group) {
			// Each sound group first needs the write-settings permission (always held before
			// Android M), then storage permission, and only then calls setAsSound; the group
			// number is carried through as pendingType.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			// Sharing a row uses describeTrack, with the trackIndex label as fallback when the
			// item has neither title nor URL.
			case 4:
				if (shareItemEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String chooser = describeTrack(item);
							if (chooser.length() == 0) {
								chooser = getString(R.string.listening_to,
										TrackLabels.getLabel(this, trackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, chooser);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download-and-play: a PLAY intent for this track and playlist is wrapped in a
			// PendingIntent for the cache service. Separate RequestCodes.next values keep the two
			// PendingIntents distinct, since PendingIntents with the same code and equal intents
			// would be shared and their extras overwritten.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int fileRequestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String trackPageTitle = item.title;
						Intent serviceIntent = new Intent("com.solsarix.bible.luther.audio.action.PLAY",
								null, this, AudioService.class);
						serviceIntent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", itemId);
						serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_MANAGER_PREFIX",
								Audio193287_PlaylistManager.getPackagePrefix());
						if (trackPageTitle != null && !trackPageTitle.isEmpty()) {
							serviceIntent.putExtra("com.solsarix.bible.luther.extra.TITLE", trackPageTitle);
						}
						// The load intent is carried along so the playlist can be reloaded from
						// its JSON file when the PLAY intent fires.
						Intent playlistIntent = Audio193287_PlaylistManager.createLoadIntent(this,
								"Audio193287_playlist.json");
						serviceIntent.putExtra("com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
						// Started once the download has finished, to play the item
						PendingIntent fileIntent = PendingIntent.getService(this, fileRequestCode,
								serviceIntent, 0);
						if (fileIntent != null) {
							// With a bound cache service the download is requested directly;
							// otherwise a DOWNLOAD intent with autoplay set is started.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, fileIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY_INTENT",
										fileIntent);
								startService(downloadIntent);
							}
							eventName();
							getString(R.string.Audio193287_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio193287");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only: the same two routes as above, but with autoplay off and no intent to
			// fire afterwards.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
									"com.solsarix.bible.luther.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.solsarix.bible.luther.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.startDownload(item.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling requires a bound cache service; without one the selection is ignored.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
			// Both groups simply play the selected position.
			case 15:
				playTrack(itemId);
				eventName();
				getString(R.string.Audio193287_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio193287");
				break;
			case 16: // Pause
				// Pause and stop act only when the selected row is the current track of the
				// playlist the service is playing.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Resets the saved progress of a track to 0. For the current track the service also
			// seeks to 0; for any other track only the cache service's stored progress changes,
			// and then only when it is bound. The list is redrawn when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete the cached file
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
									"com.solsarix.bible.luther.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.solsarix.bible.luther.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * For expandable playlists it refreshes ads and follows the manager's status: EXPANDED expands
	 * again and returns, SAVED reloads the saved file if it is at most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio193287_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request codes 1 to 3 are the pending sound types; on a grant the stored pendingIndex is set
	 * as that sound. The pending state is cleared after every result, including denials and
	 * unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system "modify system settings" screen
		if (requestCode == 50) {
			// With the permission now held, the request moves on to the storage permission;
			// without it the pending request is dropped.
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// UI events
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view id; every service command is a started intent with the
		// service's own action.
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		Intent intent;
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play hands the service this playlist and asks for its current index, or 0 when
				// there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int index =
						playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", index);
				intent.putExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventName();
				getString(R.string.Audio193287_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio193287");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service plays this playlist, prev and next are sent to it; otherwise only
			// the local cursor moves and the list is redrawn, and with no playlist a toast is
			// shown.
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				intent =
						new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and shows a confirming toast.
			Playlist.ShuffleMode shuffleMode =
					getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode =
					getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

	/**
	 * Sets a freshly built, empty playlist as the manager's current playlist, then passes the four
	 * resource array ids and the file name and asks for a save after expanding. The receiver
	 * registered in onStart handles the manager's PLAYLIST_EXPANDED and ERROR broadcasts, which
	 * hide the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193287.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio193287_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio193287/playlist_35";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio193287_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193287_track_files);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193287_track_titles);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193287_track_descriptions);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193287_track_types);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193287_playlist.json");
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * The playlist travels through the manager's static setter rather than the intent, so it has
	 * to be set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193287.PlaylistManager.action.SAVE", null, this, Audio193287_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193287_playlist.json");
		Audio193287_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * millis is the maximum age of the saved file that the manager should accept; onCreate passes
	 * 0 when track info is being restored.
	 */
	private void loadPlaylist(long millis) {
		Intent intent = new Intent("com.solsarix.bible.luther.Audio193287.PlaylistManager.action.LOAD", null, this, Audio193287_PlaylistManager.class);
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.FILENAME", "Audio193287_playlist.json");
		intent.putExtra("com.solsarix.bible.luther.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the saved position and handles pending autoplay. The autoplay rules match
	 * onServiceConnected because either the service or the playlist may become ready last.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			final int textResId = R.layout.audio_list_row_audio193287;
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					textResId));
		} else {
			PlaylistAdapter playlistAdapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		if (pendingAutoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// Stopped service, or paused on another playlist: play. A service paused on this
			// playlist is not restarted.
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(pendingAutoPlayTrack);
			}
			pendingAutoPlayTrack = -1;
		} else {
			if (!autoPlayPending) {
				return;
			}
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}

	/**
	 * Modes live in a named preferences file, unlike the list position, which uses getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.solsarix.bible.luther.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored name that is no longer a mode; a
	 * missing key gives SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences p = getPrefs();
		return p != null
				? Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * With a preferences object present, the stored name or SEQUENTIAL is returned, so the
	 * playlist and service fallbacks apply only when getPrefs gives null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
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
		SharedPreferences p = getPrefs();
		return p != null
				? Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Same order as getShuffleMode: persisted value first, then playlist, then service, then OFF.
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

	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	/**
	 * Scrolls the list to the position saved in the activity preferences.
	 */
	private void restoreListPosition() {
		// A missing key scrolls to position 0, the top of the list.
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			int index = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible list position and the playlist state in preferences.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// NO_POSITION, for example when no row is completely visible, is stored as 0. The player
		// state and current track are stored alongside, and commit writes them before returning.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor edit = p.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				if (playlist != null) {
					edit.putString("playerState", playlist.playerState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * Most UI updates and seek commands are gated on this, so the controls only reflect the
	 * service when it is playing this very playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime write-settings permission exists, so it counts as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager s = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a telephony manager is treated as having phone service.
		return s == null || s.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Requires a bound cache service and a non-empty name; the path comes from the cache service.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * themeColor -1 takes the toolbar theme's text color as primary; the accent is then derived
	 * from the primary by ThemeUtils.getSecondaryColor. Without a toolbar theme, the primary stays
	 * as it was and the accent equals it.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			primaryColor = themeColor;
		}
		accentColor = primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}
		ImageView playButton =
				(ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton =
				(ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent =
				(TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage =
				(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			// Shuffle and repeat start with the accent tint; their indicator methods switch to the
			// primary tint when active.
			shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Records the request first because the dialog and permission callbacks read it later. Without
	 * the storage permission it shows a rationale dialog or requests directly, using the type as
	 * request code; with it the sound is set at once and the pending state cleared.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Audio193287.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
									return;
								}
								pendingType = -1;
								pendingIndex = -1;
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		switch (type) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult picks up; a negative answer or cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.solsarix.bible.luther"));
							startActivityForResult(intent, 50);
							return;
						}
						pendingType = -1;
						pendingIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and phone service for ringtones; each failure shows its own toast. The work itself goes to
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(final int index, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.solsarix.bible.luther.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The seek bar is looked up again on every call, and nothing happens without one. When the
	 * service is not playing this playlist, every control is reset to an idle state.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		} else if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// The service's now-playing text replaces the title only when nothing meaningful is
			// shown yet, so an error message or broadcast text already in the title is kept.
			if (trackTitle == null || statusText == null || statusText.equals(
					getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getCurrentPosition();
			String currentPosition;
			if (position != -1) {
				seekBar.setProgress(position);
				currentPosition = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
				currentPosition = "0:00";
			}
			setCurrentTime(currentPosition);
			int totalTime = audioService.getDuration();
			// A duration of -1 is shown as 0:00.
			setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
			if (audioService.isPlaying()) {
				// Update once per second
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// The listener is set again on each call; a user drag seeks the service only while this
		// playlist plays, but the elapsed time text follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						String timeText = TimeFormatter.format(progress);
						setCurrentTime(timeText);
					}
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * The blinker is stopped only when the time view exists, and the view is left visible so it is
	 * not stuck hidden.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (timeCurrent != null) {
				blinker.stop();
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", followed by
	 * a space and the uri when the item has a shareable URL, all wrapped in the listening_to
	 * string. With an empty title only the uri is used.
	 */
	private String describeTrack(AudioItem item) {
		String name = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String parenthesized = title + " (";
					if (hasArtist) {
						parenthesized = parenthesized + artist;
						if (hasAlbum) {
							parenthesized = parenthesized + ", " + album;
						}
						if (hasYear) {
							parenthesized = parenthesized + ", " + year;
						}
					} else if (hasAlbum) {
						parenthesized = parenthesized + album;
						if (hasYear) {
							parenthesized = parenthesized + ", " + year;
						}
					} else if (hasYear) {
						parenthesized = parenthesized + year;
					}
					parenthesized = parenthesized + ")";
					title = parenthesized;
				}
				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					name = title + item.uri;
				} else {
					name = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					name = item.uri;
				}
			}
		}
		// An item with neither title nor URL gives an empty string, not the formatted text with an empty
		// name.
		return name.length() > 0 ? getString(R.string.listening_to, name) : name;
	}

	/**
	 * The playlist cursor moves even when there is no service yet; the item is looked up through
	 * the adapter, and playback starts only when both the item and the service exist.
	 */
	private void playTrack(final int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(track) : null;
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		intent.putExtra("com.solsarix.bible.luther.extra.TRACK_INDEX", track);
		startService(intent);
		// Forces the title view to be looked up again when the controls are refreshed
		trackTitle = null;
		// If not yet bound, the same play intent is used to bind, so onServiceConnected refreshes
		// the controls; otherwise they are refreshed right away.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateControls();
		}
	}

	/**
	 * Shows the pause button while playing and the play button otherwise.
	 *
	 * @param enabled whether playback is running; ignored unless our playlist is the one being played
	 */
	private void updatePlayPauseButtons(boolean enabled) {
		// Example: the service is playing another playlist, so enabled becomes false and the play
		// button shows.
		enabled = enabled && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enabled) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enabled) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Empty or null text shows nothing; otherwise the single reused toast gets the new text.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException. In this class setAsSound is only called with those three.
	 */
	private String soundTypeName(int type) {
		int strId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(strId);
	}

	private static String eventName() {
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Expands the refresh entry's action view when the menu exists; otherwise it records the
	 * request so onCreateOptionsMenu starts it, and clears the request in the first case.
	 */
	private void showRefreshSpinner() {
		boolean progressWhenReady = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			progressWhenReady = true;
		}
		startProgressWhenReady = progressWhenReady;
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private boolean isNewTrackInfoHtml(String currentHtml) {
		// A null URL counts as not new, so such streams take the empty metadata path.
		return currentHtml != null && !currentHtml.equals(lastBad7Html);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog update. Metadata identical to
	 * TrackMetadata2.empty() shows only title and description; otherwise the song title is added
	 * after a blank line, for example "Radio", newline, newline, "Hymn", and the status, listener,
	 * peak, maximum and bitrate lines fill the trackInfoShoutcast section.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String metadata;
					if (info == null || info == TrackMetadata2.empty()) {
						trackInfoTitle = item.title;
						metadata = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						metadata += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						metadata += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
						metadata += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
						metadata += newline + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = metadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The log tells whether the URL is still not marked as failed; onError may
					// have recorded it as lastBad7Html before this runs.
					Analytics.logDetail("Audio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			};
			uiHandler.post(runnable);
		}
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the service's current track.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		// Without a service or a loaded playlist it does nothing. A service playlist that is
		// neither identical to ours nor the same playlist as the loaded one is left alone and not
		// replaced.
		if (audioService == null || loaded == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (!servicePlaylist.isIdentical(playlist)) {
				if (!servicePlaylist.isSamePlaylist(loaded)) {
					return;
				}
				// The service's own index is kept when it still points at the service's current
				// item; otherwise the item is searched in the loaded list, first as an item and
				// then by uri. For example, if loading moved the playing track from index 4 to 5,
				// indexOf gives 5.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = loaded.indexOf(current);
						if (index == -1) {
							index = loaded.indexOfUri(current.uri);
						}
					} else {
						index = -1;
					}
				}
				if (loaded.isValidIndex(index)) {
					loaded.setCurrentIndex(index);
				}
			}
			// The loaded playlist takes over the service's playback state so the list shows it
			// correctly.
			loaded.playerState = audioService.getState();
		}
		audioService.setPlaylist(loaded);
		audioService.startPosition = 0;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Update service and in-memory playlists
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Only SHUFFLE reorders; switching to SEQUENTIAL just changes the mode without
			// restoring an order.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only when its order differs from ours, so the
				// same object, or an identically ordered copy, is not shuffled twice.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences p = getPrefs();
		if (p != null) {
			SharedPreferences.Editor edit = p.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		// Only the shuffle button passes a message; menu selections pass null and show no toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the accent tint and SHUFFLE keeps the current icon in
	 * the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated before the local playlist, then the indicator is redrawn and the mode
	 * persisted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences p = getPrefs();
		if (p != null) {
			SharedPreferences.Editor edit = p.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the accent tint, ONE_TRACK the single-track icon in the
	 * primary tint, and ALL_TRACKS the plain icon in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage == null) {
			return;
		}
		int color;
		switch (mode) {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener handles back and outside taps.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.solsarix.bible.luther.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.solsarix.bible.luther.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Updates the model and view when the playlist manager has loaded or expanded the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// updateService is worked out against the old playlist before it is replaced: it is
			// false when there is no service or the service plays a different playlist. The loaded
			// playlist takes the persisted modes, is synced with the service, shown, saved again
			// and, when allowed, handed to the service.
			if ("com.solsarix.bible.luther.Audio193287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio193287_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}
			// No usable saved playlist, so it is rebuilt from resources by expanding.
			if ("com.solsarix.bible.luther.Audio193287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same handling as a load, but without saving or refreshing the controls, and the
			// refresh spinner is hidden at the end.
			if ("com.solsarix.bible.luther.Audio193287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio193287_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshSpinner();
				return;
			}
			if (!"com.solsarix.bible.luther.Audio193287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.solsarix.bible.luther.Audio193287.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must hold a PlaylistStatus name, since valueOf throws
				// otherwise; only ERROR_EXPANDING changes the UI, by hiding the spinner.
				String statusStr = intent.getStringExtra(
						"com.solsarix.bible.luther.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.solsarix.bible.luther.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold a PlaybackState name; valueOf throws for any other
				// value, including null.
				String stateStr = intent.getStringExtra("com.solsarix.bible.luther.extra.STATE");
				intent.getIntExtra("com.solsarix.bible.luther.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Preparing:
						// Preparing shows the new title and the pause button and resets the
						// position to zero.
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
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateControls restarts the once-a-second progress loop for the playing
						// track.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so row states follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.solsarix.bible.luther.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; text arriving while the service is
				// stopped and a real title is shown blanks the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.solsarix.bible.luther.broadcast.TRACK_CHANGED".equals(action)
					&& "com.solsarix.bible.luther.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line when a message is present.
				String message = intent.getStringExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read; it has to be set before execute.
		 */
		Audio193287 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean downloadEnabled = CachePreferences.isCacheEnabled();
				boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, playingItem is AudioItem.empty(), and the
					// isPlayingPlaylist checks below keep every item out of the playing branch.
					AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					result = false;
					// isCancelled is checked on every item, so cancelling in onStop ends the loop
					// at the next item.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem remoteItem = activity.playlist.getItem(i);
						if (remoteItem == null) {
							continue;
						}
						String fromUri = remoteItem.uri;
						boolean itemIsPlaying = remoteItem.isSameAs(playingItem);
						if (activity.audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								if (!(downloadEnabled && activity.cacheFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemDownloaded(fromUri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (downloadEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(fromUri, true);
								} else {
									activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
								if (remoteItem.isDownloadable() && !remoteItem.type.isLiveStream()) {
									activity.audioCacheService.startDownload(remoteItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlayingPlaylist || !itemIsPlaying)) {
								activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						if (isPlayingPlaylist && itemIsPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
								}
								result = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					// Without a playback service only the downloaded flags are reconciled; items
					// already consistent are skipped with continue.
					int n = activity.playlist.size();
					result = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem remoteItem = activity.playlist.getItem(i);
						if (remoteItem == null) {
							continue;
						}
						String fromUri = remoteItem.uri;
						if (activity.audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								if (downloadEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemDownloaded(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (downloadEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(fromUri, true);
								} else {
									activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when some state changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
