/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info message; the 1 is
 * Toast.LENGTH_LONG.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193280$19 implements Runnable {
   final Audio193280 audio;
   
   Audio193280$19(Audio193280 audio) {
	      this.audio = audio;
   }
	   
   @Override
   final public void run() {
	  audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
   }
}
