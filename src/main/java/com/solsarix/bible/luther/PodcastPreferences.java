package com.solsarix.bible.luther;

import android.content.Context;

/**
 * The listener's podcast playback settings.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The player type for podcast episodes and other remote tracks. The app offers no setting for
	 * it, so episodes are always streamed.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
