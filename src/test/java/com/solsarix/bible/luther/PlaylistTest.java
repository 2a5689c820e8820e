/*
 * Tests Playlist and its builder and loader, plus two playlist managers, directly and without
 * screens. Helpers build asset-only playlists, collect the status extras of local broadcasts, and
 * serve a fixed podcast feed from a local HttpServer. The server's handler can be held back with
 * latches to model a stalled feed. The tests cover stepping under each repeat and shuffle mode,
 * the three kinds of playlist equality, saving and loading, feed expansion and its cancel, and how
 * the managers report a failed load or a cancelled expansion. A server that was started is stopped
 * after each test.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist rules as the screens and playlist managers use them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Holds three items: two with an enclosure and one notice without one, which expansion drops.
	 * The second item's own author overrides the channel author, and the first item's pubDate
	 * supplies the year.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Sermons</title><itunes:author>Parish</itunes:author>"
			+ "<item><title>First</title><description>One</description><pubDate>Sun, 05 Jan 2020 10:00:00 GMT</pubDate>"
			+ "<enclosure url=\"http://localhost/1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Notice without audio</title></item>"
			+ "<item><title>Second</title><itunes:author>Guest</itunes:author>"
			+ "<enclosure url=\"http://localhost/2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	/**
	 * Robolectric's application context, used here for private file storage and for local
	 * broadcasts.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Builds count asset tracks with empty descriptions; for a count of 3, the files are
	 * track0.mp3 to track2.mp3 and the titles are Track 0 to Track 2.
	 */
	private static Playlist tracks(String id, int count) {
		String[] files = new String[count];
		String[] titles = new String[count];
		String[] descriptions = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "track" + i + ".mp3";
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = "asset";
		}
		return new Playlist.PlaylistBuilder(id, "Audio1/playlist_1").addTracks(files, titles, descriptions, types).build();
	}

	/** Collects the STATUS extra of every local broadcast with this action. */
	private List<String> statusesOf(String action) {
		List<String> statuses = new ArrayList<>();
		// An intent that carries the default category matches only a filter that lists that
		// category, so the filter adds it.
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				statuses.add(intent.getStringExtra("com.solsarix.bible.luther.PlaylistManager.extra.STATUS"));
			}
		}, filter);
		// The list fills only as broadcasts are delivered, and LocalBroadcastManager delivers them
		// when the main looper runs.
		return statuses;
	}

	/** Serves FEED at /feed.xml (404 elsewhere); returns the server's base URL. */
	private String serve(CountDownLatch requested, CountDownLatch release) throws IOException {
		// Port 0 lets the system choose a free port, which is read back below to build the base
		// URL.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Each request first signals requested and then waits up to 10 seconds for release
			// before answering; a latch that is already at zero makes it answer at once.
			requested.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = FEED.getBytes("UTF-8");
			boolean found = exchange.getRequestURI().getPath().equals("/feed.xml");
			// A length of -1 sends no body, which suits the 404 answer.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = tracks("A", 3);
		assertEquals(0, playlist.getCurrentIndex());

		// OFF: stops at both ends
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		// With repeat OFF, a manual next moves on until the last track. At that end a completed
		// track returns false and the index stays at 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		// previous at index 0 also returns false without moving.
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK: a finished track repeats, the listener still moves on
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// A completed track returns true but keeps index 0, while a manual next still moves to 1.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());

		// ALL_TRACKS: wraps at both ends
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, a completed track at index 2 of 3 wraps to 0, and previous from 0 wraps
		// back to 2.
		playlist.setCurrentIndex(2);
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceInANewOrderWithoutMovingRows() {
		Playlist playlist = tracks("A", 10);
		// Shuffling starts from the current track 3, so the loop below records 3 first.
		playlist.setCurrentIndex(3);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();

		List<Integer> played = new ArrayList<>();
		played.add(playlist.getCurrentIndex());
		// next returns false once every track has been played, which ends the loop.
		while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
			played.add(playlist.getCurrentIndex());
		}
		// Ten entries with ten distinct values show that each track was played once; the plain
		// rotation that starts at 3 is ruled out as the order.
		assertEquals(10, played.size());
		assertEquals(10, new HashSet<>(played).size());
		assertNotEquals(Arrays.asList(3, 4, 5, 6, 7, 8, 9, 0, 1, 2), played);
		// Shuffling changes only the play order, so getItem(5) still returns the sixth track as it
		// was built.
		assertEquals("Track 5", playlist.getItem(5).title);

		// A list that arrives in SHUFFLE mode without a shuffle() call gets its order on first use
		Playlist built = tracks("A", 10);
		built.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> visited = new HashSet<>();
		// The do-while records the starting index before the first call to next.
		do {
			visited.add(built.getCurrentIndex());
		} while (built.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(10, visited.size());
	}

	@Test
	public void identitySamePlaylistAndSameOrderAreThreeTests() {
		Playlist screen = tracks("Audio1", 10);
		Playlist reloaded = tracks("Audio1", 10);
		Playlist other = tracks("Audio2", 10);

		// isIdentical holds only for the same object. A different id alone makes isSamePlaylist
		// false, and a null argument also gives false.
		assertTrue(screen.isIdentical(screen));
		assertFalse(screen.isIdentical(reloaded));
		assertTrue(screen.isSamePlaylist(reloaded));
		assertFalse(screen.isSamePlaylist(other));
		assertFalse(screen.isSamePlaylist(null));

		assertTrue(screen.hasSameOrder(reloaded));
		// After the shuffle, the reloaded list's order no longer matches the unshuffled one,
		// though it still matches itself.
		reloaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		reloaded.shuffle();
		assertFalse(screen.hasSameOrder(reloaded));
		assertTrue(reloaded.hasSameOrder(reloaded));

		// A reloaded list holds new objects for the same tracks; the placeholder matches none
		AudioItem playing = reloaded.getItem(7);
		// indexOf finds an equal track held by another list, not only the same object.
		assertEquals(7, screen.indexOf(playing));
		assertTrue(AudioItem.areSame(screen.getItem(7), playing));
		assertFalse(AudioItem.areSame(screen.getItem(6), playing));
		// areSame is false for two nulls, and the empty placeholder is found at index -1.
		assertFalse(AudioItem.areSame(null, null));
		assertEquals(-1, screen.indexOf(AudioItem.empty()));
		// indexOfUri looks the track up by its uri string.
		assertEquals(7, screen.indexOfUri(playing.uri));
	}

	@Test
	public void savedPlaylistLoadsBackWithItsTimestamp() throws IOException {
		Playlist playlist = new Playlist.PlaylistBuilder("Audio1", "Audio1/playlist_1")
				.addTracks(new String[] { "a.mp3", "http://localhost/live" }, new String[] { "A", "Live" },
						new String[] { "About A", "" }, new String[] { "asset", "stream" })
				.build();
		// The artist is set after build to check that it is written out and read back.
		playlist.getItem(0).artist = "Choir";
		// Taken before the save so that the loaded timestamp can be bounded on both sides.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "Audio1_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio1_playlist.json");
		// A good load leaves the loader neither cancelled nor failed.
		assertFalse(loader.isCancelled() || loader.hasFailed());
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.isSamePlaylist(playlist));
		assertEquals("Audio1/playlist_1", loaded.folder);
		assertTrue(loaded.hasSameOrder(playlist));
		assertEquals("About A", loaded.getItem(0).description);
		assertEquals("Choir", loaded.getItem(0).artist);
		assertTrue(loaded.getItem(0).isAsset());
		assertTrue(loaded.getItem(1).type.isLiveStream());
		// The loaded list starts again at index 0.
		assertEquals(0, loaded.getCurrentIndex());
	}

	@Test
	public void loadReportsAMissingFileABadFileAndACancel() throws IOException {
		try {
			// A missing file makes load throw FileNotFoundException instead of setting a failed
			// state.
			new Playlist.PlaylistLoader().load(context, "Audio2_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
		}

		// A file that is not playlist JSON does not throw; instead the loader marks itself as
		// failed.
		try (OutputStream out = context.openFileOutput("Audio3_playlist.json", Context.MODE_PRIVATE)) {
			out.write("<html>not a playlist</html>".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio3_playlist.json");
		assertTrue(loader.hasFailed());

		new Playlist.PlaylistLoader(tracks("Audio4", 2)).save(context, "Audio4_playlist.json");
		loader = new Playlist.PlaylistLoader();
		// A loader already marked cancelled reports itself cancelled, and not failed, after load.
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		loader.load(context, "Audio4_playlist.json");
		assertTrue(loader.isCancelled());
		assertFalse(loader.hasFailed());
	}

	@Test
	public void expansionReplacesAFeedByItsEpisodes() throws IOException {
		// With a latch already at zero, the handler answers at once; the requested latch is never
		// awaited in this test.
		CountDownLatch open = new CountDownLatch(0);
		String base = serve(new CountDownLatch(1), open);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio1", "Audio1/playlist_1");
		// A new builder is pending, and after build it is neither pending nor running.
		assertTrue(builder.isPending());
		Playlist playlist = builder.addTracks(new String[] { "intro.mp3", base + "/feed.xml" },
				new String[] { "Intro", "Sermons" }, new String[] { "", "" }, new String[] { "asset", "podcast" })
				.build();
		assertFalse(builder.isPending() || builder.isRunning());

		// The three items are the intro plus two episodes, because the notice without an enclosure
		// does not become a track.
		assertEquals(3, playlist.size());
		assertEquals("Intro", playlist.getItem(0).title);
		AudioItem first = playlist.getItem(1);
		assertEquals("First", first.title);
		assertEquals("One", first.description);
		assertEquals("http://localhost/1.mp3", first.uri);
		// Episodes can be downloaded and have a shareable URL. The channel title becomes their
		// album and the channel author their artist.
		assertTrue(first.isDownloadable() && first.hasShareableUrl());
		assertEquals("Sermons", first.album);
		assertEquals("Parish", first.artist);
		// The year is taken from the first item's pubDate.
		assertEquals("2020", first.year);
		assertEquals("Guest", playlist.getItem(2).artist);

		// A feed that cannot be read gives no playlist
		assertNull(new Playlist.PlaylistBuilder("Audio1", "Audio1/playlist_1").addTracks(new String[] { base + "/gone.xml" },
				new String[] { "Gone" }, new String[] { "" }, new String[] { "podcast" }).build());
	}

	@Test
	public void cancelBreaksOffAStalledFeed() throws Exception {
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		String base = serve(requested, release);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio1", "Audio1/playlist_1");

		// addTracks runs on its own thread because it blocks for as long as the server holds the
		// request.
		Thread worker = new Thread(() -> builder.addTracks(new String[] { base + "/feed.xml" }, new String[] { "Sermons" },
				new String[] { "" }, new String[] { "podcast" }));
		worker.start();
		// Waiting for requested makes sure that cancel arrives while the feed is still being read.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		builder.cancel();
		// The join is bounded. release is counted down afterwards so the server's handler is not
		// left waiting.
		worker.join(5000);
		release.countDown();

		assertFalse(worker.isAlive());
		assertTrue(builder.isCancelled());
		// A cancelled build still yields a playlist, only with no tracks, unlike the null returned
		// for an unreadable feed.
		assertEquals(0, builder.build().size());
	}

	@Test
	public void aManagerWhoseLoaderFailsReportsErrorLoading() throws IOException {
		// A file that is not JSON, stored under the manager's playlist name, makes its loader
		// fail.
		try (OutputStream out = context.openFileOutput("Audio193188_playlist.json", Context.MODE_PRIVATE)) {
			out.write("<html>not a playlist</html>".getBytes("UTF-8"));
		}
		List<String> notLoaded = statusesOf("com.solsarix.bible.luther.Audio193188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

		Intent load = Audio193188_PlaylistManager.createLoadIntent(context, "Audio193188_playlist.json");
		// onHandleIntent is called directly, so the load runs on the test thread; idling the main
		// looper afterwards delivers the local broadcasts.
		Robolectric.buildIntentService(Audio193188_PlaylistManager.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();

		// The failure is kept as the manager's status and is also broadcast exactly once as
		// ERROR_LOADING.
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio193188_PlaylistManager.getStatus((ContextWrapper) context));
		assertEquals(Arrays.asList("ERROR_LOADING"), notLoaded);
	}

	@Test
	public void anExpandAfterACancelIsReportedOnceAsCancelled() {
		String prefix = "com.solsarix.bible.luther.Audio193192.PlaylistManager.";
		// The manager reads a static current playlist, so it is set first and cleared again after
		// the run so that it does not carry into other tests.
		Audio193192_PlaylistManager.setCurrentPlaylist(tracks("Audio193192", 2));
		List<String> errors = statusesOf(Audio193192_PlaylistManager.BROADCAST_ERROR);

		Audio193192_PlaylistManager manager = Robolectric.buildIntentService(Audio193192_PlaylistManager.class).create().get();
		// The cancel arrives through onStartCommand, as a new request would, before the expand is
		// handled. The expand must then be reported only once, as CANCELLED_EXPANDING.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, context, Audio193192_PlaylistManager.class), 0, 1);
		manager.onHandleIntent(new Intent(prefix + "action.EXPAND", null, context, Audio193192_PlaylistManager.class));
		shadowOf(Looper.getMainLooper()).idle();
		Audio193192_PlaylistManager.setCurrentPlaylist(null);

		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio193192_PlaylistManager.getStatus((ContextWrapper) context));
	}
}
