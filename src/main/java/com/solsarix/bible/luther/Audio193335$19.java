/*
 * Removes the owner's dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193335$19
    implements Runnable
{

    final Audio193335 owner;

    Audio193335$19(Audio193335 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
