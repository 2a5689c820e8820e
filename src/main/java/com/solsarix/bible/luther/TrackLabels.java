package com.solsarix.bible.luther;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

/**
 * Fallback labels for the share text of an audio screen.
 */
public final class TrackLabels {
	private TrackLabels() {
	}

	/**
	 * The title of track trackIndex in the screen's R.array.&lt;Screen&gt;_track_titles, where context is
	 * the screen; when there is no such title (e.g. trackIndex -1), the screen's title.
	 */
	public static String getLabel(Context context, int trackIndex) {
		Resources resources = context.getResources();
		int titlesResId = resources.getIdentifier(context.getClass().getSimpleName() + "_track_titles", "array",
				context.getPackageName());

		if (titlesResId != 0) {
			String[] titles = resources.getStringArray(titlesResId);
			if (trackIndex >= 0 && trackIndex < titles.length && titles[trackIndex].length() > 0) {
				return titles[trackIndex];
			}
		}

		CharSequence title = (context instanceof Activity ? ((Activity) context).getTitle() : null);
		if (title == null || title.length() == 0) {
			title = context.getApplicationInfo().loadLabel(context.getPackageManager());
		}
		return title.toString();
	}
}
