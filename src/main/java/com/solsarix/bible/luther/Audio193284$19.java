package com.solsarix.bible.luther;

import android.widget.Toast;

/**
 * This reports that track info is unavailable.
 */
final class Audio193284$19
  implements Runnable
{
  final Audio193284 owner;

  Audio193284$19(Audio193284 paramAudio193284)
  {
    this.owner = paramAudio193284;
  }

  @Override
  @SuppressWarnings("deprecation")
  public final void run()
  {
    this.owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
