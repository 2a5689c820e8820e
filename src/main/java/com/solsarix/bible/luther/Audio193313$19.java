package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193313$19 implements Runnable {
    final Audio193313 this$0;
    
    @Override
    public final void run() {
       this$0.removeDialog(3);
       // Only dialog 3 is removed and a message is shown. trackInfoReady is not set here.
       Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio193313$19(Audio193313 x0) {
       super();
       this$0 = x0;
    }
 }
