/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class RemoveDialogRunnable implements Runnable {
	final Audio193261 activity;

	RemoveDialogRunnable(Audio193261 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
