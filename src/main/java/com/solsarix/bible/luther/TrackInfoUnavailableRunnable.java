/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Audio193307 owner;

	TrackInfoUnavailableRunnable(final Audio193307 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
