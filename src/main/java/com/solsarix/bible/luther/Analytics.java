package com.solsarix.bible.luther;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: events are written to the log.
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void trackEvent(String category, String action, String label) {
		Log.d(TAG, category + " / " + action + " / " + label);
	}

	/** A second kind of event, whose label may be null. */
	public static void logDetail(String category, String action, String label) {
		Log.d(TAG, "detail: " + category + " / " + action + " / " + label);
	}
}
