/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193309$19
  implements Runnable
{

  final Audio193309 audio;

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio193309$19(Audio193309 outer)
  {
    audio = outer;
  }
}
