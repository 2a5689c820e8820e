/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193294$19
implements Runnable {
    final Audio193294 activity;

    Audio193294$19(Audio193294 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
