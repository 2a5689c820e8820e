package com.solsarix.bible.luther;

import android.widget.Toast;

/**
 * Only dismisses the progress dialog and shows a long toast; the track fields are left as they
 * were.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio193211 audio;

    UnableToGetTrackInfoRunnable(Audio193211 bibleAudio) {
        this.audio = bibleAudio;
    }

    @Override
    public final void run() {
        // Dismiss the dialog
        audio.removeDialog(3);

        // Show a 'unable to get track info' toast
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
