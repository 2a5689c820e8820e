package com.solsarix.bible.luther;

import android.widget.Toast;

// Inner class for showing the current track's metadata
final class Audio193204$19 implements Runnable {
    final Audio193204 owner;

    Audio193204$19(final Audio193204 audio193204) {
        owner = audio193204;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast instead.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
