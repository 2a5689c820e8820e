package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193216$19 implements Runnable {
	
	Audio193216$19(Audio193216 activity) {
		this.activity = activity;
	}

	final Audio193216 activity;
	
	/**
	 * On failure, dismisses dialog 3 and shows a long toast instead.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
