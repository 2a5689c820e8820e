/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast instead of opening
 * any track-info dialog.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193306$19 implements Runnable
{
  Audio193306$19( Audio193306 audioActivity)
  {
    this.audio = audioActivity;
  }
  
  @Override
  public final void run()
  {
	  audio.removeDialog(3);
	  Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  final Audio193306 audio;
}
