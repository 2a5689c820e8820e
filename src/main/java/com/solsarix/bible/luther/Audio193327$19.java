/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193327$19 implements Runnable {
	final Audio193327 audio;

	Audio193327$19(final Audio193327 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
