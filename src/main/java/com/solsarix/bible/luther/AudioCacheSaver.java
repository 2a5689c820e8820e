package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getCacheMap holds under FILENAME to the app's file of
 * that name, and answers with SAVED, CANCELLED or ERROR carrying FILENAME. It is started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

	public static final String BROADCAST_SAVED = "com.solsarix.bible.luther.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.solsarix.bible.luther.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.solsarix.bible.luther.AudioCacheSaver.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.solsarix.bible.luther.extra.FILENAME";

	/**
	 * Set when the service is stopped; a save not yet begun then writes nothing.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_save_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * The quiet notification that the saver and the updater show while they write a cache file,
	 * on the channel AudioCacheService creates.
	 */
	static android.app.Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result;
		if (map == null) {
			result = BROADCAST_ERROR;
		} else if (this.cancelled) {
			result = BROADCAST_CANCELLED;
		} else {
			try {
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
		reply.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
