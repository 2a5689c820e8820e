package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193223$19 implements Runnable {

        final Audio193223 activity;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // Dialog 3 is removed first so the toast is not hidden behind
            // it.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audio193223$19(Audio193223 audio193223)
        {
            activity = audio193223;
        }
    }
