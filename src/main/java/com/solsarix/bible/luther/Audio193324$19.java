package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193324$19 implements Runnable {
    final /* synthetic */ Audio193324 this$0;
    
    Audio193324$19(final Audio193324 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
