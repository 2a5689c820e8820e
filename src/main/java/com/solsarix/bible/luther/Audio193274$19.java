/*
 * Runnable that removes dialog 3 on the given Audio193274 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193274$19 implements Runnable {
	final Audio193274 audio;
	
	Audio193274$19(Audio193274 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
