package com.solsarix.bible.luther;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist a screen hands over. Skeleton: the playback itself follows.
 */
public class AudioService extends Service {
	/** Where the player is; sent by name in the STATE_CHANGED broadcast. */
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
