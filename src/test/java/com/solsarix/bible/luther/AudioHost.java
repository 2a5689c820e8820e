package com.solsarix.bible.luther;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the phone and the net do for the audio screens under Robolectric (tests and the start
 * example): the server on this machine that the screens' track arrays name (port 8089, serving
 * src/test/resources/localhost), the audio and cache services bound and started as the system
 * would, a MediaPlayer that knows every track as a minute long, and AsyncTasks run in place.
 */
final class AudioHost {
	static final int PORT = 8089;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	private final HttpServer server;
	private final ServiceController<AudioService> audioController;
	private final ServiceController<AudioCacheService> cacheController;
	private final List<ActivityController<? extends AndromoActivity>> screens = new ArrayList<>();

	AudioHost() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		this.server = bind();
		this.server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = read(AudioHost.class.getResourceAsStream("/localhost" + path));
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav"
						: path.endsWith(".xml") ? "application/rss+xml" : "text/html");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		this.server.start();

		this.audioController = Robolectric.buildService(AudioService.class).create();
		this.audioService = this.audioController.get();
		this.cacheController = Robolectric.buildService(AudioCacheService.class).create();
		this.cacheService = this.cacheController.get();
		ShadowApplication shadow = shadowOf(this.app);
		shadow.setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
				this.audioService.onBind(new Intent(this.app, AudioService.class)));
		Intent cache = new Intent(this.app, AudioCacheService.class);
		shadow.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				this.cacheService.onBind(cache));
	}

	/** The port is fixed; another run on this machine may hold it for a while. */
	private static HttpServer bind() throws IOException {
		for (int tries = 1;; tries++) {
			try {
				return HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			} catch (BindException e) {
				if (tries == 60) {
					throw e;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException interrupted) {
					throw e;
				}
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try (InputStream stream = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = stream.read(buffer); n != -1; n = stream.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		}
	}

	/**
	 * Closes the screens and the services, and so takes their receivers off the broadcast manager,
	 * and drops their cache maps: both outlive the test.
	 */
	void close() {
		this.server.stop(0);
		for (ActivityController<? extends AndromoActivity> screen : this.screens) {
			screen.pause().stop().destroy();
			AudioCacheService.putCacheMap(screen.get().getClass().getSimpleName() + "_cache.dat", null);
		}
		this.audioController.destroy();
		this.cacheController.destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands each started service its intent, as the system would, until none is left; returns the
	 * services run, in order, each as "SimpleName:ACTION " (the action's last part, if any).
	 */
	String run() throws Exception {
		StringBuilder run = new StringBuilder();
		ShadowApplication shadow = shadowOf(this.app);
		idle();
		for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			String action = intent.getAction();
			if ((service == AudioService.class || service == AudioCacheService.class)
					&& (action == null || action.endsWith(".START"))) {
				// Robolectric lists the intent of a bindService among the started ones, too
				continue;
			}
			run.append(service.getSimpleName())
					.append(action != null ? ":" + action.substring(action.lastIndexOf('.') + 1) : "").append(' ');
			if (service == AudioService.class) {
				this.audioService.onStartCommand(intent, 0, 1);
			} else if (service == AudioCacheService.class) {
				this.cacheService.onStartCommand(intent, 0, 1);
			} else {
				Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
			}
			idle();
		}
		return run.toString();
	}

	/** Opens the screen of that class from the launcher, as a tap on its entry does. */
	<T extends AndromoActivity> T open(Class<T> screen) {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		int position = Arrays.asList(this.app.getResources().getStringArray(R.array.activity_000_classes))
				.indexOf(screen.getName());
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		this.screens.add(controller);
		idle();
		return controller.get();
	}
}
