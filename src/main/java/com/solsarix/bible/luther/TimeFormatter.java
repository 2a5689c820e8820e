package com.solsarix.bible.luther;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * "m:ss" below one hour, "h:mm:ss" from one hour on; e.g. 65000 gives "1:05" and 3723000 gives
	 * "1:02:03".
	 */
	public static String format(long millis) {
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;

		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
