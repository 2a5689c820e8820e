package com.solsarix.bible.luther;

import android.widget.Toast;

/**
 * Touches dialogs and shows a Toast, so it must run on the UI thread.
 */
final class Audio193330$19 implements Runnable {
	final Audio193330 audio;

	Audio193330$19(Audio193330 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Track info is not shown on this path.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
