/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained. No other
 * state of the owner is changed.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    UnableToGetInfoRunnable (Audio193198 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run () {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    private final Audio193198 owner;

}
