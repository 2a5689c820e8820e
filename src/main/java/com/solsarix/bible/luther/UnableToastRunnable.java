/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as the Context.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class UnableToastRunnable implements Runnable {
    final Audio193340 owner;
    UnableToastRunnable(Audio193340 audio) {
        owner = audio;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        android.widget.Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
