package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193323$19 implements Runnable {
    final Audio193323 audio;

    Audio193323$19(Audio193323 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
