package com.solsarix.bible.luther;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final Audio193199 activity;

    TrackInfoFailureRunnable(final Audio193199 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, then a long toast reports that track info could not be read.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
