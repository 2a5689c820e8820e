/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193287$19 implements Runnable {
	private final Audio193287 activity;

	Audio193287$19(Audio193287 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
