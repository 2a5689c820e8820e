/*
 * Dismisses dialog 3 on the Audio193290 activity, then shows a long toast saying that track info
 * could not be fetched.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193290$MetadataFailureNotice implements Runnable {
	@SuppressWarnings("hiding")
	final Audio193290 audio;

	Audio193290$MetadataFailureNotice(Audio193290 audio) {
		this.audio = audio;
	}
	
	@Override public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
