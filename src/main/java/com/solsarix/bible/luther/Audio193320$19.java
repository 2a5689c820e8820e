/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, leaving every
 * track info field unchanged.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193320$19 implements Runnable {
	Audio193320$19(Audio193320 audio) {
		this.audio=audio;
	}

	final Audio193320 audio;

	@Override
	public final void run() {
        audio.removeDialog(3);
        Toast unableToGetTrackInfoToast = Toast.makeText(
        	audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG);
        unableToGetTrackInfoToast.show();
	}
}
