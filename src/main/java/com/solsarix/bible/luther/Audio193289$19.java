package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193289$19 implements Runnable {
   final Audio193289 activity;

   Audio193289$19(final Audio193289 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // No track info fields are changed on this path.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
