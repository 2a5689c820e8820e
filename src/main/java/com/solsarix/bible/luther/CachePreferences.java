package com.solsarix.bible.luther;

import android.os.Environment;

/**
 * The conditions the audio cache works under. The app has no settings screen for them.
 */
public final class CachePreferences {

	private CachePreferences() {
	}

	/**
	 * Whether downloaded files are kept and used. Without storage there are none to use.
	 */
	public static boolean isCacheEnabled() {
		return isStorageAvailable();
	}

	/**
	 * Whether a download that was queued and not finished is started again when its list is shown.
	 * Nothing in the app turns it off, so it is always on.
	 */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}

	/**
	 * Whether the external storage, where the cached files live, is mounted for writing.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
