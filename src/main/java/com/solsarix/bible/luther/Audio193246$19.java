/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193246$19
    implements Runnable
{
    final Audio193246 outer;

    Audio193246$19(Audio193246 audio193246)
    {
        outer = audio193246;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
