/*
 * On run, removes dialog 3 and shows a long toast with the unable_to_get_track_info string in
 * place of a track-info dialog.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class TrackInfoErrorToastRunnable implements Runnable {
	final Audio193218 audio;

	TrackInfoErrorToastRunnable(final Audio193218 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
