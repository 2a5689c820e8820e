package com.solsarix.bible.luther;

import android.widget.Toast;

		final class Audio193282$19 implements Runnable
		{
			Audio193282$19(Audio193282 l$p)
			{
				this.l$p = l$p;
			}

			final Audio193282 l$p;

			@Override
			public final void run()
			{
				// Dismiss the waiting dialog
				l$p.removeDialog(3);
				Toast.makeText(l$p, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
		}
