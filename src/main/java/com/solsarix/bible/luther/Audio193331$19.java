/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193331$19 implements Runnable {

	final Audio193331 audio;
	
	Audio193331$19(Audio193331 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
