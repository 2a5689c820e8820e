/*
 * Exercises the audio cache service against a local HTTP server on a free port. The server serves
 * a 6000-byte sample as /track.wav and a short HTML page as /page.html. setUp builds the sample,
 * starts the server, marks external storage mounted, makes AsyncTasks run on the calling thread
 * and creates the service. Each test sends intents with onStartCommand, takes the intents the
 * service started off the application in order, and runs each worker by hand: FileDownloader for
 * the transfer, then AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater for the cache file.
 * Cache maps live in the static putCacheMap store, and tearDown drops them.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache as the screens use it: DOWNLOAD and DELETE intents to AudioCacheService. The
 * test stands in for the system, handing each service the intents started for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every action and extra name the services read.
	 */
	private static final String L = "com.solsarix.bible.luther.";
	/**
	 * Static, so every setUp rewrites the same values into it.
	 */
	private static final byte[] AUDIO = new byte[6000];

	private HttpServer server;
	private String base;
	/**
	 * halfSent opens once the slow response has sent its first half, and release lets that
	 * response go on; as instance fields, each test gets fresh latches.
	 */
	private final CountDownLatch halfSent = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < AUDIO.length; ++i) {
			// A sine around 128 with amplitude 100 keeps the values in 28..228; the cast turns
			// those above 127 negative, which is harmless since the test only compares the bytes.
			AUDIO[i] = (byte) (128 + 100 * Math.sin(i / 4.0));
		}
		this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		this.server.createContext("/track.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// Declares the full 6000 bytes but writes them in two halves, so the slow variant can
			// pause in the middle.
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO, 0, AUDIO.length / 2);
				out.flush();
				// Any query string takes this path, not only ?slow.
				if (exchange.getRequestURI().getQuery() != null) {
					// "?slow": the rest waits until the test has cancelled.
					this.halfSent.countDown();
					// The ten-second limit keeps a handler that is never released from blocking
					// its thread for good.
					this.release.await(10, TimeUnit.SECONDS);
				}
				out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		this.server.createContext("/page.html", exchange -> {
			byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			// exchange.close on the next line also closes this body stream.
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		this.server.start();
		// Port 0 let the system choose; base records the port it picked.
		this.base = "http://localhost:" + this.server.getAddress().getPort();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every AsyncTask then runs directly on the thread that executes it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		this.controller = Robolectric.buildService(AudioCacheService.class).create();
		this.cache = this.controller.get();
	}

	@After
	public void tearDown() {
		// The broadcast manager outlives the test; its receivers must not.
		this.controller.destroy();
		// Frees a slow handler still waiting on the latch, so stopping the server does not leave
		// it blocked.
		this.release.countDown();
		this.server.stop(0);
		// A null map drops the entry, which would otherwise reach the next test.
		AudioCacheService.putCacheMap("test_cache.dat", null);
		AudioCacheService.putCacheMap("other_cache.dat", null);
	}

	/** The next intent the code started, in order; fails if it is not for the given service. */
	private static Intent started(Class<?> service) {
		// getNextStartedService removes what it returns, so each call checks the next intent; with
		// none left, the null makes this throw.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends DOWNLOAD for the URI and returns the intent it starts FileDownloader with. */
	private Intent requestDownload(String uri) {
		// startId 1 with no flags, as for a plain first start.
		this.cache.onStartCommand(new Intent(L + "AudioCache.action.DOWNLOAD").putExtra(L + "extra.FROM_URI", uri), 0, 1);
		return started(FileDownloader.class);
	}

	private static void download(Intent request) {
		// Runs the download on the current thread, then idles the main looper so results posted
		// there arrive before the checks.
		Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
		idle();
	}

	@Test
	public void downloadIsStoredInTheCacheAndItsFile() throws Exception {
		// Selecting a cache file starts AudioCacheLoader, which runs here first so the map exists
		// before the download.
		this.cache.selectCacheFile("test_cache.dat");
		AudioCacheLoader loader = Robolectric.buildIntentService(AudioCacheLoader.class).create().get();
		loader.onHandleIntent(started(AudioCacheLoader.class));
		idle();

		String uri = this.base + "/track.wav";
		download(requestDownload(uri));

		String path = this.cache.getItemPath(uri);
		// The copy must lie under the cache directory and match AUDIO byte for byte, proving both
		// halves arrived.
		assertTrue(path.startsWith(this.cache.getCacheDirectory() + "/"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		CacheItem item = this.cache.getItem(uri);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);

		// The finished download saves the cache file; a fresh load reads the item back.
		Intent save = started(AudioCacheSaver.class);
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		// Dropping the in-memory map forces the loader to read the item back from the saved file.
		AudioCacheService.putCacheMap("test_cache.dat", null);
		loader.onHandleIntent(new Intent().putExtra(L + "extra.FILENAME", "test_cache.dat"));
		AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
		assertTrue(loaded.isCached(uri));
		assertEquals(path, loaded.getPath(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState(uri));
	}

	@Test
	public void downloadForACacheFileSwitchedAwayFromIsRecordedInIt() {
		this.cache.selectCacheFile("test_cache.dat");
		started(AudioCacheLoader.class);
		String uri = this.base + "/track.wav";
		Intent request = requestDownload(uri);
		// The switch saves the old file and loads the new one; both intents are taken off the
		// queue so the next one read is the updater.
		this.cache.selectCacheFile("other_cache.dat");
		started(AudioCacheSaver.class);
		started(AudioCacheLoader.class);

		download(request);
		Intent update = started(AudioCacheUpdater.class);
		Robolectric.buildIntentService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);

		AudioCacheService.putCacheMap("test_cache.dat", null);
		Robolectric.buildIntentService(AudioCacheLoader.class).create().get()
				.onHandleIntent(new Intent().putExtra(L + "extra.FILENAME", "test_cache.dat"));
		AudioCacheMap saved = AudioCacheService.getCacheMap("test_cache.dat");
		assertTrue(saved.isCached(uri));
		// The stored path is the TO_PATH the download intent carried.
		assertEquals(request.getStringExtra(L + "extra.TO_PATH"), saved.getPath(uri));
		assertFalse(this.cache.isItemCached(uri));
	}

	@Test
	public void deleteRemovesTheFileAndTheDownload() {
		String uri = this.base + "/track.wav";
		download(requestDownload(uri));
		String path = this.cache.getItemPath(uri);
		assertTrue(new File(path).exists());

		// startId 2, as a second start of the running service.
		this.cache.onStartCommand(new Intent(L + "AudioCache.action.DELETE").putExtra(L + "extra.FROM_URI", uri), 0, 2);
		idle();

		assertFalse(new File(path).exists());
		assertFalse(this.cache.isItemCached(uri));
		// The item is kept after delete, back in READY.
		assertEquals(CacheItem.CacheState.READY, this.cache.getItem(uri).state);
	}

	@Test
	public void downloadOfAFileAlreadyInTheCacheRemovesItsNotification() {
		String uri = this.base + "/track.wav";
		download(requestDownload(uri));

		this.cache.onStartCommand(new Intent(L + "AudioCache.action.DOWNLOAD").putExtra(L + "extra.FROM_URI", uri), 0, 2);

		// A second DOWNLOAD for a cached URI leaves no foreground notification behind.
		assertNull(shadowOf(this.cache).getLastForegroundNotification());
	}

	@Test
	public void htmlAnswerIsRefused() {
		String uri = this.base + "/page.html";
		Intent request = requestDownload(uri);
		download(request);

		// Although the page answers 200, nothing may be left at TO_PATH and the item must be in
		// ERROR.
		assertFalse(new File(request.getStringExtra(L + "extra.TO_PATH")).exists());
		assertFalse(this.cache.isItemCached(uri));
		assertEquals(CacheItem.CacheState.ERROR, this.cache.getItem(uri).state);
	}

	@Test
	public void cancelledDownloadLeavesNoFile() throws Exception {
		String uri = this.base + "/track.wav?slow";
		Intent request = requestDownload(uri);
		String path = request.getStringExtra(L + "extra.TO_PATH");
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		// The handler blocks this transfer until release, so it runs on its own thread while the
		// test waits for the first half before cancelling.
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		assertTrue(this.halfSent.await(10, TimeUnit.SECONDS));

		// cancelDownload starts FileDownloader again; that intent goes to the running downloader's
		// onStartCommand, as the system would deliver it.
		this.cache.cancelDownload(uri);
		downloader.onStartCommand(started(FileDownloader.class), 0, 2);
		this.release.countDown();
		// The release comes only after the cancel is delivered, so the transfer cannot finish
		// first; join waits at most ten seconds.
		worker.join(10000);
		// The cancel intent also goes to the service's own worker thread; let it finish there.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// IntentService names its worker thread IntentService[name], so this finds the looper
			// the cancel intent was queued on.
			if (looper.getThread().getName().equals("IntentService[FileDownloader]")) {
				shadowOf(looper).idle();
			}
		}

		assertFalse(worker.isAlive());
		assertFalse(new File(path).exists());
		// Neither the target nor its temporary file with TEMP_SUFFIX may remain.
		assertFalse(new File(path + NetworkUtils.TEMP_SUFFIX).exists());
		assertFalse(this.cache.isItemCached(uri));
	}
}
