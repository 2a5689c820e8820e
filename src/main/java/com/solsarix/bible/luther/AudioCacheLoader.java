package com.solsarix.bible.luther;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files into a new AudioCacheMap, stores it with
 * AudioCacheService.putCacheMap under the file's name and answers AudioCacheService with LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR. FILENAME and MERGE_AND_DELETE are sent back as they came.
 */
public class AudioCacheLoader extends IntentService {

	public static final String BROADCAST_LOADED = "com.solsarix.bible.luther.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.solsarix.bible.luther.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = "com.solsarix.bible.luther.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.solsarix.bible.luther.AudioCacheLoader.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.solsarix.bible.luther.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "com.solsarix.bible.luther.extra.MERGE_AND_DELETE";

	/**
	 * Set when the service is stopped; a load still running then stores nothing.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try {
			InputStream in = openFileInput(fileName);
			try {
				map.readFrom(in);
			} finally {
				in.close();
			}
			if (this.cancelled) {
				result = BROADCAST_CANCELLED;
			} else {
				AudioCacheService.putCacheMap(fileName, map);
				result = BROADCAST_LOADED;
			}
		} catch (FileNotFoundException e) {
			result = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}

		Intent reply = new Intent(result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, fileName);
		if (intent.hasExtra(EXTRA_MERGE_AND_DELETE)) {
			reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
