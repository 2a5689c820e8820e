package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193241$19 implements Runnable {
	final Audio193241 owner;

	Audio193241$19(final Audio193241 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// update user interface
		owner.removeDialog(3);

		// inform user that track info is unavailable
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
