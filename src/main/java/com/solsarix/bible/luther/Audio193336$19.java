package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193336$19 implements Runnable {
    final com.solsarix.bible.luther.Audio193336 owner;

    Audio193336$19(com.solsarix.bible.luther.Audio193336 audio193336) {
   	 owner = audio193336;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast is shown.
        owner.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
