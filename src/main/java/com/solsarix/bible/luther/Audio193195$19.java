/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of any
 * track info.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193195$19 implements Runnable {
     final Audio193195 audio;

     Audio193195$19(Audio193195 audio) {
          this.audio = audio;
     }
     
     @Override
     public final void run() {
          this.audio.removeDialog(3);
          Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
}
