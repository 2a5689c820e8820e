/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable {
    final Audio193269 activity;

    TrackInfoUnavailableTask(final Audio193269 activity) {
            this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
