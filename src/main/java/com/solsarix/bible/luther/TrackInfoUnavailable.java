/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {

    final Audio193292 owner;

    TrackInfoUnavailable(final Audio193292 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();

    }
}
