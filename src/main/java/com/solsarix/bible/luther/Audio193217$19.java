package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193217$19 implements Runnable
{
    final Audio193217 this$0;

    Audio193217$19(Audio193217 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
