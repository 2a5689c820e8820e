package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193223$19 implements Runnable {

        final Audio193223 this$0;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not hidden behind
            // it.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        Audio193223$19(Audio193223 audio193223)
        {
            this$0 = audio193223;
        }
    }
