/*
 * Runnable that closes the waiting-for-track-info dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable {

    final Audio193201 audio;

    TrackInfoUnavailableTask(Audio193201 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // dialog 3: waiting for track info
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
