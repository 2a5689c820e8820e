package com.solsarix.bible.luther;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over with setPlaylist, through one MediaPlayer. The service
 * keeps the very object the screen shows, so both share the current index, the repeat and shuffle
 * modes and playerState. Screens bind it (action START) and start it with the actions returned by
 * getPlayAction() and its siblings. What happens is told by local broadcasts with
 * CATEGORY_DEFAULT: STATE_CHANGED (STATE), POSITION_CHANGED (SEEK_POSITION, each second while
 * playing), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), TRACK_CHANGED and ERROR (ERROR_MESSAGE).
 * While a track is loaded the service runs in the foreground with a small notification that opens
 * the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/** Where the player is; sent by name in the STATE_CHANGED broadcast. */
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION_PLAY = "com.solsarix.bible.luther.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.solsarix.bible.luther.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.solsarix.bible.luther.audio.action.STOP";
	private static final String ACTION_NEXT = "com.solsarix.bible.luther.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.solsarix.bible.luther.audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "com.solsarix.bible.luther.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.solsarix.bible.luther.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solsarix.bible.luther.extra.PLAYLIST_LOAD_INTENT";

	private static final String NOTIFICATION_CHANNEL = "audio_player";

	/**
	 * The running instance, for the static calls of the playlist managers. They run on worker
	 * threads, so the instance is only read there and the work is posted to its main thread.
	 */
	private static volatile AudioService instance;

	/**
	 * Where (ms) the next prepared track starts. The track that uses it sets it back to 0. Screens
	 * set it to 0 with each hand-over.
	 */
	public int startPosition;
	/** With auto-resume, a stop keeps the position, so the next track that plays starts there. */
	private boolean autoResume;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared;
	private boolean streaming;
	private boolean pauseWhenPrepared;
	private Playlist playlist;
	private AudioItem currentItem;

	/** Tells which remote files are downloaded; those play from their copy. */
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			AudioService.this.cacheService = (binder instanceof ServiceBinder
					? (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get() : null);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			AudioService.this.cacheService = null;
		}
	};

	/** A PLAY request for a playlist that is not here yet waits in these until its list loads. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private PendingIntent pendingLoadIntent;

	/** Sends the position once a second while a track plays. */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (AudioService.this.state == PlaybackState.Playing) {
				AudioService.this.broadcastPosition();
				AudioService.this.handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		this.handler = new Handler();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		this.handler.removeCallbacksAndMessages(null);
		releasePlayer();
		stopForeground(true);
		unbindService(this.cacheConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
				// Sent after a download, perhaps with no screen left: have the playlist's manager
				// load the list; onPlaylistLoaded plays the track once it is here.
				this.pendingPlaylistId = playlistId;
				this.pendingTrackIndex = index;
				this.pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				sendLoadIntent(this.pendingLoadIntent);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			skip(true);
		} else if (ACTION_PREVIOUS.equals(action)) {
			skip(false);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called by a playlist manager, on its worker thread, after a fresh load. A service waiting for
	 * this list takes it and plays the requested track. Without a running service nothing happens.
	 */
	public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (loadedPlaylist.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.pendingLoadIntent = null;
						service.playlist = loadedPlaylist;
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * Called by a playlist manager after an expansion, with the expanded list (it keeps the id of
	 * the list it was built from, and is saved right after). A service still waiting for a list
	 * with that id asks for it once more (only once), since there is now a saved list to load.
	 */
	public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (expandedPlaylist.id.equals(service.pendingPlaylistId)) {
						PendingIntent loadIntent = service.pendingLoadIntent;
						service.pendingLoadIntent = null;
						service.sendLoadIntent(loadIntent);
					}
				}
			});
		}
	}

	/** Sends the load intent of the waiting request; a cancelled one ends the wait. */
	private void sendLoadIntent(PendingIntent loadIntent) {
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				this.pendingPlaylistId = null;
			}
		}
	}

	/**
	 * Plays the track at index of the playlist (the current track, or the first, when the index is
	 * not valid). The track already loaded resumes if paused and otherwise goes on as it is.
	 */
	private void play(int index) {
		Playlist list = this.playlist;
		if (list == null || list.size() == 0) {
			return;
		}
		if (!list.isValidIndex(index)) {
			index = (list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0);
		}
		list.setCurrentIndex(index);
		AudioItem item = list.getItem(index);
		if (this.player != null && AudioItem.areSame(item, this.currentItem)) {
			if (this.state == PlaybackState.Paused) {
				this.player.start();
				setState(PlaybackState.Playing);
			} else {
				this.pauseWhenPrepared = false;
			}
			return;
		}
		startTrack(item);
	}

	/**
	 * Loads item into a new player: an asset from the playlist's folder, a remote file from its
	 * downloaded copy when there is one, otherwise the uri (a remote file or a live stream) is
	 * streamed. Playback starts when the player is prepared.
	 */
	private void startTrack(AudioItem item) {
		releasePlayer();
		this.currentItem = item;
		this.pauseWhenPrepared = false;
		this.player = new MediaPlayer();
		this.player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		this.player.setOnSeekCompleteListener(this);

		broadcast(new Intent("com.solsarix.bible.luther.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.solsarix.bible.luther.extra.NOW_PLAYING_TEXT", getItemText(item)));
		broadcast(new Intent("com.solsarix.bible.luther.broadcast.TRACK_CHANGED"));
		setState(PlaybackState.Preparing);

		try {
			if (item.isAsset()) {
				String assetName = item.uri;
				String folder = (this.playlist != null ? this.playlist.folder : null);
				if (folder != null && folder.length() > 0) {
					assetName = folder + "/" + assetName;
				}
				AssetFileDescriptor afd = getAssets().openFd(assetName);
				this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				String path = getDownloadedPath(item);
				this.streaming = (path == null);
				this.player.setDataSource(path != null ? path : item.uri);
			}
			this.player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	/** The file of a downloaded remote track, or null. */
	private String getDownloadedPath(AudioItem item) {
		AudioCacheService cache = this.cacheService;
		if (cache != null && item.isDownloadable() && cache.isItemCached(item.uri)) {
			String path = cache.getItemPath(item.uri);
			if (new File(path).isFile()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.prepared = true;
		int start = this.startPosition;
		this.startPosition = 0;
		if (start > 0 && start < mp.getDuration()) {
			mp.seekTo(start);
		}
		if (this.pauseWhenPrepared) {
			setState(PlaybackState.Paused);
		} else {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	/**
	 * At a track's end the playlist's repeat mode decides: ONE_TRACK plays it again, ALL_TRACKS
	 * goes on to the next one in play order (after the last, the first), OFF goes on likewise but
	 * stops after the last.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist list = this.playlist;
		if (list != null && list.next(Playlist.AdvanceReason.COMPLETED) && list.getCurrentItem() != null) {
			startTrack(list.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/** The current track cannot be played: stop, then tell why (the stop would clear the text). */
	private void fail() {
		String title = getItemText(this.currentItem);
		stop();
		broadcast(new Intent("com.solsarix.bible.luther.broadcast.ERROR")
				.putExtra("com.solsarix.bible.luther.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
	}

	private void pause() {
		if (this.state == PlaybackState.Playing) {
			this.player.pause();
			setState(PlaybackState.Paused);
			broadcastPosition();
		} else if (this.state == PlaybackState.Preparing) {
			this.pauseWhenPrepared = true;
		}
	}

	private void stop() {
		if (this.autoResume && this.prepared) {
			this.startPosition = this.player.getCurrentPosition();
		}
		releasePlayer();
		if (this.state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
		stopSelf();
	}

	/**
	 * Moves to the next or previous track in play order. A stopped service only moves the current
	 * index (and says so, so the rows are redrawn); otherwise the new track plays.
	 */
	private void skip(boolean forward) {
		Playlist list = this.playlist;
		if (list == null || list.size() == 0) {
			return;
		}
		boolean moved = (forward ? list.next(Playlist.AdvanceReason.MANUAL) : list.previous());
		if (this.state == PlaybackState.Stopped) {
			broadcastState();
		} else if (moved && list.getCurrentItem() != null) {
			startTrack(list.getCurrentItem());
		}
	}

	private void releasePlayer() {
		this.handler.removeCallbacks(this.positionUpdater);
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		this.prepared = false;
		this.streaming = false;
	}

	private void setState(PlaybackState newState) {
		this.state = newState;
		if (this.playlist != null) {
			this.playlist.playerState = newState;
		}
		broadcastState();
		this.handler.removeCallbacks(this.positionUpdater);
		if (newState == PlaybackState.Playing) {
			this.handler.postDelayed(this.positionUpdater, 1000);
		}
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			startForeground(R.id.audio_player_notification, buildNotification());
		}
	}

	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(this.state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true);
		if (this.playlist != null && this.playlist.id != null) {
			// The playlist's id is its screen's class name.
			Intent intent = new Intent().setClassName(this, this.playlist.id)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		return builder.build();
	}

	private void broadcastState() {
		broadcast(new Intent("com.solsarix.bible.luther.broadcast.STATE_CHANGED")
				.putExtra("com.solsarix.bible.luther.extra.STATE", this.state.name()));
	}

	private void broadcastPosition() {
		broadcast(new Intent("com.solsarix.bible.luther.broadcast.POSITION_CHANGED")
				.putExtra("com.solsarix.bible.luther.extra.SEEK_POSITION", getCurrentPosition()));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.sendBroadcast(intent);
	}

	/** The title of item, or its uri when it has none. */
	private static String getItemText(AudioItem item) {
		return (item.title != null && item.title.length() > 0 ? item.title : item.uri);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	/** The item loaded or last played; null before the first track. */
	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	public PlaybackState getState() {
		return this.state;
	}

	public boolean isPlaying() {
		return this.state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return this.state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return this.state == PlaybackState.Stopped;
	}

	/** True while the loaded track comes from the network, not from the assets or a download. */
	public boolean isStreaming() {
		return this.streaming;
	}

	/** True once a track is loaded, so that its position and duration are known. */
	public boolean isPrepared() {
		return this.prepared;
	}

	/** Duration of the loaded track in ms; -1 when unknown. */
	public int getDuration() {
		return (this.prepared ? this.player.getDuration() : -1);
	}

	/** Position in the loaded track in ms; -1 when unknown. */
	public int getCurrentPosition() {
		return (this.prepared ? this.player.getCurrentPosition() : -1);
	}

	public void seekTo(int position) {
		if (this.prepared) {
			this.player.seekTo(position);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcastPosition();
	}

	/** Title of the track now loaded; the no_track text when the player is stopped. */
	public String getNowPlayingText() {
		if (this.state == PlaybackState.Stopped || this.currentItem == null) {
			return getString(R.string.no_track);
		}
		return getItemText(this.currentItem);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
