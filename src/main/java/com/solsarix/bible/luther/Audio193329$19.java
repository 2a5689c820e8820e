/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193329$19 implements Runnable {
	final Audio193329 owner;

	Audio193329$19(final Audio193329 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
