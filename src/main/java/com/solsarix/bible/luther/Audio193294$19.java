package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193294$19
implements Runnable {
    final /* synthetic */ Audio193294 this$0;

    Audio193294$19(Audio193294 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
