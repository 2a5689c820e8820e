package com.solsarix.bible.luther;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast instead of the track info dialog.
 */
final class TrackInfoToastRunnable implements Runnable {

	final Audio193344 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	TrackInfoToastRunnable(Audio193344 audio193344) {
		owner = audio193344;
	}
}
