/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193313$19 implements Runnable {
    final Audio193313 owner;
    
    @Override
    public final void run() {
       owner.removeDialog(3);
       Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio193313$19(Audio193313 owner) {
       super();
       this.owner = owner;
    }
 }
