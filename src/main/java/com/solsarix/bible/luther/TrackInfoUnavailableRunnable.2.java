/*
 * A Runnable that removes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Audio193342 activity;
	
	TrackInfoUnavailableRunnable(Audio193342 activity) { 
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
