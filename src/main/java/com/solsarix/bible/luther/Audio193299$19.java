package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193299$19
implements Runnable {
    final /* synthetic */ Audio193299 audio;

    Audio193299$19(Audio193299 audio193299) {
        this.audio = audio193299;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
