/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193285$19 implements Runnable {
    final Audio193285 owner;

	Audio193285$19(final Audio193285 owner) {
		this.owner = owner;
	}

	@Override
    public final void run() {
		owner.removeDialog(3);
    	
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
