package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one: the
 * item KEY is marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the one
 * AudioCacheService holds, else the one in the file) and the file is saved. It answers with SAVED
 * (the request's extras, with KEY and PATH), CANCELLED or ERROR (KEY). It is started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

	public static final String ACTION_SET_DOWNLOADED = "com.solsarix.bible.luther.AudioCacheUpdater.action.SET_DOWNLOADED";

	public static final String BROADCAST_SAVED = "com.solsarix.bible.luther.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.solsarix.bible.luther.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.solsarix.bible.luther.AudioCacheUpdater.broadcast.ERROR";

	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.solsarix.bible.luther.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.solsarix.bible.luther.extra.KEY";
	public static final String EXTRA_PATH = "com.solsarix.bible.luther.extra.PATH";

	/**
	 * Set when the service is stopped; an update not yet begun then writes nothing.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result;
		if (this.cancelled) {
			result = BROADCAST_CANCELLED;
		} else {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
				if (map == null) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					try {
						InputStream in = openFileInput(fileName);
						try {
							map.readFrom(in);
						} finally {
							in.close();
						}
					} catch (FileNotFoundException e) {
						// No file yet: it starts with this item.
					}
				}
				map.setPath(key, path);
				map.setItemDownloaded(key, true);
				map.setItemState(key, CacheItem.CacheState.DOWNLOADED);

				OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					map.writeTo(out);
				} finally {
					out.close();
				}
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
				result = BROADCAST_ERROR;
			}
		}

		Intent reply = new Intent(result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		if (BROADCAST_SAVED.equals(result)) {
			reply.putExtras(intent.getExtras());
		}
		reply.putExtra(EXTRA_KEY, key);
		reply.putExtra(EXTRA_PATH, path);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
