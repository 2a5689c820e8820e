/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193286$19 implements Runnable {
    final Audio193286 activity;

    Audio193286$19(Audio193286 audio193286) {
        activity = audio193286;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
