/*
 * Tests the three metadata tasks by running each one's background part with run, then idling the
 * main looper so the posted result reaches a listener or callback that appends to calls.
 * StreamInfoTask reads a status page from a local HttpServer started by serve, while the file and
 * asset tasks read tags that ShadowMediaMetadataRetriever was primed with. Servers are stopped
 * after each test, and closed counts the closes of descriptors made by openTemp.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	/** Every listener call, in order: a TrackMetadata(2), null, or "url code" for onError. */
	private final List<Object> calls = new ArrayList<>();
	/**
	 * Every server started by serve, so stopServers can stop it even when a test fails.
	 */
	private final List<HttpServer> servers = new ArrayList<>();
	private int closed;

	private final MediaCallbacks.Listener listener = new MediaCallbacks.Listener() {
		@Override
		public void onMetadata(TrackMetadata2 metadata) {
			calls.add(metadata);
		}

		@Override
		public void onError(String streamUrl, int code) {
			calls.add(streamUrl + " " + code);
		}
	};
	/**
	 * Adds each result, a TrackMetadata or null, to the same list the listener uses.
	 */
	private final MetadataCallback callback = calls::add;

	@After
	public void stopServers() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	/** Serves the page as 7.html (none when null) and returns a stream URL on that server. */
	private String serve(final String page) throws IOException {
		// Port 0 lets the system pick a free port; the returned URL reads back the port actually
		// bound.
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		// With page null no context exists, so any request gets a 404 from the server.
		if (page != null) {
			server.createContext("/7.html", exchange -> {
				byte[] body = page.getBytes("UTF-8");
				// The length is the UTF-8 byte count, which can differ from the string's char
				// count.
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
		}
		server.start();
		servers.add(server);
		return "http://localhost:" + server.getAddress().getPort() + "/stream";
	}

	/**
	 * Runs the task's background part to its end, started through a raw TrackInfoTask as screens
	 * do. Its result then waits on the main looper.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static TrackInfoTask run(TrackInfoTask task, Object arg) throws Exception {
		task.execute(arg);
		// get waits only for doInBackground; onPostExecute is posted to the main looper, so
		// callers must call idle before asserting.
		task.get();
		return task;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusPageGivesNumbersAndSongTitle() throws Exception {
		// The body holds six comma-separated numbers and then the song title, which keeps its own
		// comma: "Psalm 23, read aloud" comes back whole.
		run(new StreamInfoTask(listener),
				serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
						+ "3,1,7,100,5,128,Psalm 23, read aloud</body></html>"));
		idle();
		assertEquals(1, calls.size());
		TrackMetadata2 md = (TrackMetadata2) calls.get(0);
		assertEquals(Arrays.asList(3, 1, 7, 100, 5, 128), Arrays.asList(md.currentListeners,
				md.status, md.peakListeners, md.maxListeners, md.uniqueListeners, md.bitrate));
		assertEquals("Psalm 23, read aloud", md.getSongTitle());
	}

	@Test
	public void unusableStatusPageIsReportedThenEmpty() throws Exception {
		String missing = serve(null);
		run(new StreamInfoTask(listener), missing);
		idle();
		// A failed page gives onError with the URL and code first, then onMetadata with the shared
		// empty instance, as assertSame checks.
		assertEquals(Arrays.asList(missing + " " + StreamInfoTask.ERROR_NO_PAGE, TrackMetadata2.empty()), calls);
		assertSame(TrackMetadata2.empty(), calls.get(1));

		calls.clear();
		// A page that answers but lacks the numbers gives ERROR_BAD_PAGE instead.
		String garbled = serve("<html><body>Server is busy</body></html>");
		run(new StreamInfoTask(listener), garbled);
		idle();
		assertEquals(Arrays.asList(garbled + " " + StreamInfoTask.ERROR_BAD_PAGE, TrackMetadata2.empty()), calls);
	}

	@Test
	public void absentServerGivesTransientCode() throws Exception {
		int port;
		// Opening and closing a socket yields a port nobody listens on, so the connection fails
		// with an I/O error.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://localhost:" + port + "/stream";
		run(new StreamInfoTask(listener), url);
		idle();
		assertEquals(Arrays.asList(url + " " + StreamInfoTask.ERROR_IO, TrackMetadata2.empty()), calls);
	}

	@Test
	public void assetTaskReadsTagsOrGivesNullAndClosesTheAsset() throws Exception {
		// The default key of a descriptor needs java.io opened to reflection; its identity will do
		DataSource.setFileDescriptorTransform((fd, offset) -> fd + "@" + offset);
		AssetFileDescriptor tagged = openTemp();
		// Tags are registered under this descriptor at offset 0; the second, untagged descriptor
		// gets none and must give null.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Luther");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1534");
		run(new AssetInfoTask(callback), tagged);
		run(new AssetInfoTask(callback), openTemp());
		idle();
		assertEquals(2, calls.size());
		TrackMetadata md = (TrackMetadata) calls.get(0);
		assertEquals("Luther", md.artist);
		assertEquals("1534", md.year);
		assertNull(md.album);
		assertNull(calls.get(1));
		// Each of the two descriptors must be closed once, the tagged one and the untagged one
		// alike.
		assertEquals(2, closed);
	}

	/**
	 * An asset-like descriptor over a new empty file. Its close is counted, not done: closing a
	 * descriptor under Robolectric needs java.io opened to reflection.
	 */
	private AssetFileDescriptor openTemp() throws IOException {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		// The file is empty, so the offset and length are both 0.
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0) {
			@Override
			public void close() {
				closed++;
			}
		};
	}

	@Test
	public void fileTaskReadsTagsOrGivesNull() throws Exception {
		String remote = "http://localhost/audio/psalm23.mp3";
		// Tags are keyed by the path string the task is given, here a remote URL.
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Psalmen");
		run(new FileInfoTask(callback), remote);
		run(new FileInfoTask(callback), "/sdcard/untagged.mp3");
		idle();
		assertEquals(2, calls.size());
		assertEquals("Psalmen", ((TrackMetadata) calls.get(0)).album);
		assertNull(calls.get(1));
	}

	@Test
	public void cancelStopsTheCallback() throws Exception {
		// Cancelled after the background part but before idle, AsyncTask calls onCancelled instead
		// of onPostExecute, so nothing is recorded, not even onError for the missing page.
		run(new FileInfoTask(callback), "/sdcard/a.mp3").cancel(true);
		run(new StreamInfoTask(listener), serve(null)).cancel(true);
		idle();
		assertTrue(calls.isEmpty());
	}
}
