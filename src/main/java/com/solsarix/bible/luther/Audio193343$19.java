package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193343$19
    implements Runnable {
  final Audio193343 activity;
  
  Audio193343$19(Audio193343 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. dialog 3 is removed and no track info is shown.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
