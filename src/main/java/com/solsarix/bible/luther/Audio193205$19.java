/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, opening no
 * track-info dialog.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193205$19 implements Runnable {
    final Audio193205 owner;
    
    Audio193205$19(Audio193205 audio) {
        this.owner = audio;
    }
    
    @Override
    public final void run() {
        final Toast toast;
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        toast = Toast.makeText(this.owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG);
        toast.show();
        return;
    }
}
