/*
 * Closes the waiting dialog and shows a long toast saying the track info could not be obtained.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

		final class Audio193282$19 implements Runnable
		{
			Audio193282$19(Audio193282 owner)
			{
				this.owner = owner;
			}

			final Audio193282 owner;

			@Override
			public final void run()
			{
				// Dismiss the waiting dialog
				owner.removeDialog(3);
				Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
		}
