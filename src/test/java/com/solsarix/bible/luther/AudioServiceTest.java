/*
 * Drives AudioService directly with start intents and records what it broadcasts through
 * LocalBroadcastManager. setUp makes the MediaPlayer shadow report every source as a minute long
 * and remember the last one. It also registers a receiver for five broadcast actions, binds a real
 * AudioCacheService that the service consults for downloaded copies, and gives the service a
 * three-track remote playlist. Events are kept as strings and read with takeEvents, which clears
 * them, so each assertion sees only what happened since the last read. Advancing the paused main
 * looper produces the position ticks and track ends.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String L = "com.solsarix.bible.luther.";

	private final List<String> events = new ArrayList<>();
	/**
	 * Set each time the player asks the shadow about a source; aDownloadedFilePlaysFromItsCopy
	 * reads it.
	 */
	private DataSource lastSource;
	private Application app;
	private BroadcastReceiver receiver;
	private ServiceController<AudioCacheService> cacheController;
	private ServiceController<AudioService> controller;
	private AudioCacheService cache;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			this.lastSource = ds;
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		this.app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// The filter's default category does not require it on the intent; a broadcast without it
		// is logged as no category, so a missing category shows up in the event lists.
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(L + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the prefix, so L + broadcast.STATE_CHANGED becomes STATE_CHANGED.
				String action = intent.getAction().substring((L + "broadcast.").length());
				// The first extra present wins, in the order STATE, SEEK_POSITION,
				// NOW_PLAYING_TEXT, else ERROR_MESSAGE, which may be null; the -2 default appears
				// only if the position extra is not an int.
				String extra = (intent.hasExtra(L + "extra.STATE") ? intent.getStringExtra(L + "extra.STATE")
						: intent.hasExtra(L + "extra.SEEK_POSITION") ? String.valueOf(intent.getIntExtra(L + "extra.SEEK_POSITION", -2))
						: intent.hasExtra(L + "extra.NOW_PLAYING_TEXT") ? intent.getStringExtra(L + "extra.NOW_PLAYING_TEXT")
						: intent.getStringExtra(L + "extra.ERROR_MESSAGE"));
				// Example: a STATE_CHANGED carrying state Playing is logged as STATE_CHANGED
				// Playing, and a TRACK_CHANGED with none of these extras as just TRACK_CHANGED.
				AudioServiceTest.this.events.add(intent.hasCategory(Intent.CATEGORY_DEFAULT) ? action + (extra != null ? " " + extra : "") : "no category");
			}
		};
		LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);

		this.cacheController = Robolectric.buildService(AudioCacheService.class).create();
		this.cache = this.cacheController.get();
		// A bindService for AudioCacheService is answered with a binder around this cache
		// instance.
		shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioCacheService.class),
				new ServiceBinder<>(this.cache));
		this.controller = Robolectric.buildService(AudioService.class).create();
		this.service = this.controller.get();
		// Three file tracks titled One, Two and Three.
		this.playlist = list("Audio193309", "/tmp/one.mp3", "/tmp/two.mp3", "/tmp/three.mp3");
		this.service.setPlaylist(this.playlist);
	}

	/** The services and the receiver would outlive the test in LocalBroadcastManager. */
	@After
	public void tearDown() {
		this.controller.destroy();
		this.cacheController.destroy();
		LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
	}

	/** A playlist of remote files (played by their path or URL); titles are One, Two, Three. */
	private static Playlist list(String id, String... files) {
		String[] titles = { "One", "Two", "Three" };
		String[] types = { "file", "file", "file" };
		// The titles fill both text arrays; the playlist folder becomes id/playlist_1.
		return new Playlist.PlaylistBuilder(id, id + "/playlist_1").addTracks(files, titles, titles, types).build();
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, this.app, AudioService.class);
		// A negative index leaves TRACK_INDEX out, as the pause, stop, next and previous calls do.
		if (index >= 0) {
			intent.putExtra(L + "extra.TRACK_INDEX", index);
		}
		this.service.onStartCommand(intent, 0, 1);
		// Idling delivers the posted broadcasts before the test reads events.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> takeEvents() {
		// The copy is returned before the list is cleared, so the caller's list is not emptied.
		List<String> result = new ArrayList<>(this.events);
		this.events.clear();
		return result;
	}

	@Test
	public void playPauseResumeStop() {
		send(this.service.getPlayAction(), 1);
		// Playing index 1 is expected to announce the text, then the track, then Preparing and
		// Playing; it counts as streaming because no cached copy exists.
		assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Two", "TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), takeEvents());
		assertTrue(this.service.isPlaying() && this.service.isPrepared() && this.service.isStreaming());
		assertEquals(1, this.playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, this.playlist.playerState);
		assertEquals("Two", this.service.getNowPlayingText());
		assertEquals(60000, this.service.getDuration());

		// Two seconds on the looper yield two ticks, one per second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(List.of("POSITION_CHANGED 1000", "POSITION_CHANGED 2000"), takeEvents());

		send(this.service.getPauseAction(), -1);
		// Pausing reports the state, then the position where playback stopped.
		assertEquals(List.of("STATE_CHANGED Paused", "POSITION_CHANGED 2000"), takeEvents());
		// The play button sends the current index: the paused track goes on where it was
		send(this.service.getPlayAction(), 1);
		assertEquals(List.of("STATE_CHANGED Playing"), takeEvents());
		assertEquals(2000, this.service.getCurrentPosition());

		send(this.service.getStopAction(), -1);
		assertEquals(List.of("STATE_CHANGED Stopped"), takeEvents());
		assertTrue(this.service.isStopped() && !this.service.isPrepared());
		// After stop the position reads -1 and the text falls back to no_track.
		assertEquals(-1, this.service.getCurrentPosition());
		assertEquals(this.app.getString(R.string.no_track), this.service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousPlayWhileRunningAndOnlyMoveWhenStopped() {
		// With nothing playing, next only moves the index from 0 to 1 and reports Stopped.
		send(this.service.getNextAction(), -1);
		assertEquals(List.of("STATE_CHANGED Stopped"), takeEvents());
		assertEquals(1, this.playlist.getCurrentIndex());
		assertTrue(this.service.isStopped());

		send(this.service.getPlayAction(), 1);
		send(this.service.getNextAction(), -1);
		assertEquals("Three", this.service.getCurrentItem().title);
		assertTrue(this.service.isPlaying());
		// From Three, two steps back lead to index 0.
		send(this.service.getPreviousAction(), -1);
		send(this.service.getPreviousAction(), -1);
		assertEquals(0, this.playlist.getCurrentIndex());
		assertEquals("One", this.service.getCurrentItem().title);
		takeEvents();
		// Nothing before the first track (repeat OFF): the track plays on
		send(this.service.getPreviousAction(), -1);
		// Not even a state broadcast may be sent.
		assertEquals(List.of(), takeEvents());
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		send(this.service.getPlayAction(), 2);
		// 60000 ms is the whole minute the shadow gives each track, so it ends; with no repeat
		// mode set, the last track ends in Stopped and the index stays at 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		assertTrue(this.service.isStopped());
		assertEquals(2, this.playlist.getCurrentIndex());

		this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.playlist.repeatMode);
		send(this.service.getPlayAction(), 2);
		// With ALL_TRACKS, the end of the last track wraps to index 0, One.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		assertTrue(this.service.isPlaying());
		assertEquals("One", this.service.getCurrentItem().title);

		this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays One at its end instead of moving on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		assertTrue(this.service.isPlaying());
		assertEquals("One", this.service.getCurrentItem().title);
		assertEquals(0, this.playlist.getCurrentIndex());
	}

	@Test
	public void seekMovesThePositionAndTellsIt() {
		send(this.service.getPlayAction(), 0);
		takeEvents();
		// seekTo is called directly; the idle delivers exactly one position broadcast, for 30000.
		this.service.seekTo(30000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, this.service.getCurrentPosition());
		assertEquals(List.of("POSITION_CHANGED 30000"), takeEvents());
	}

	@Test
	public void aDownloadedFilePlaysFromItsCopy() throws IOException {
		File copy = new File(this.app.getCacheDir(), "two.mp3");
		Files.write(copy.toPath(), new byte[] { 1 });
		// The map marks /tmp/two.mp3 as downloaded at the copy's path; publishing it under a name
		// and selecting that name lets the service find it.
		AudioCacheMap map = new AudioCacheMap(1024, null);
		map.setPath("/tmp/two.mp3", copy.getPath());
		map.setItemDownloaded("/tmp/two.mp3", true);
		AudioCacheService.putCacheMap("AudioServiceTest_cache.dat", map);
		this.cache.selectCacheFile("AudioServiceTest_cache.dat");

		send(this.service.getPlayAction(), 1);
		// The player must be given the copy's path, not the remote one, and the playback must not
		// count as streaming.
		assertEquals(DataSource.toDataSource(copy.getPath()), this.lastSource);
		assertTrue(this.service.isPlaying() && !this.service.isStreaming());
		// Drops the static map so it does not reach later tests.
		AudioCacheService.putCacheMap("AudioServiceTest_cache.dat", null);
	}

	@Test
	public void anAssetPlaysFromThePlaylistFolderAndAMissingOneStopsWithAnError() {
		// Asset tracks resolve against the folder Audio193309/playlist_46; the test expects the
		// second one to fail.
		this.service.setPlaylist(new Playlist.PlaylistBuilder("Audio193309", "Audio193309/playlist_46").addTracks(
				new String[] { "track1.wav", "missing.wav" }, new String[] { "First", "Gone" }, new String[] { "", "" },
				new String[] { "asset", "asset" }).build());
		send(this.service.getPlayAction(), 0);
		assertTrue(this.service.isPlaying() && !this.service.isStreaming());

		takeEvents();
		send(this.service.getPlayAction(), 1);
		// Only the last two events are checked: the service stops, then broadcasts
		// unable_to_play_track with the title Gone.
		List<String> events = takeEvents();
		assertEquals(List.of("STATE_CHANGED Stopped", "ERROR " + this.app.getString(R.string.unable_to_play_track, "Gone")),
				events.subList(events.size() - 2, events.size()));
		assertTrue(this.service.isStopped());
	}

	@Test
	public void playForAnotherPlaylistLoadsItFirst() throws Exception {
		// The play intent names another playlist and carries a PendingIntent for loading it; the
		// service is expected to fire that intent and stay stopped.
		Intent load = new Intent("load", null, this.app, AudioService.class);
		Intent intent = new Intent(this.service.getPlayAction(), null, this.app, AudioService.class)
				.putExtra(L + "extra.TRACK_INDEX", 2)
				.putExtra(L + "extra.PLAYLIST_ID", "Audio193188")
				.putExtra(L + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.app, 7, load, PendingIntent.FLAG_IMMUTABLE));
		this.service.onStartCommand(intent, 0, 1);
		// getAllStartedServices keeps every started intent, so the load one is found by its
		// action.
		assertTrue(shadowOf(this.app).getAllStartedServices().stream().anyMatch(started -> "load".equals(started.getAction())));
		assertTrue(this.service.isStopped());

		// The manager's worker thread delivers lists; only the awaited one is taken
		Thread worker = new Thread(() -> {
			// The list with a different id arrives first and must be ignored.
			AudioService.onPlaylistLoaded(list("Audio193204", "/a", "/b", "/c"));
			AudioService.onPlaylistLoaded(list("Audio193188", "/a", "/b", "/c"));
		});
		worker.start();
		// join ensures both calls have returned; the idle then runs what they posted to the main
		// looper.
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		// The awaited Audio193188 list becomes current and its index 2, Three, plays.
		assertEquals("Audio193188", this.service.getPlaylist().id);
		assertEquals("Three", this.service.getCurrentItem().title);
		assertTrue(this.service.isPlaying());
	}
}
