/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text, using audio as
 * the toast's Context.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193197$19
        implements Runnable
{
    final Audio193197 audio;

    Audio193197$19(final Audio193197 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
