/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193276$19 implements Runnable {

	final Audio193276 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
		toast.show();
	}
	
	Audio193276$19(Audio193276 audioactivity) {
		owner = audioactivity;
	}
}
