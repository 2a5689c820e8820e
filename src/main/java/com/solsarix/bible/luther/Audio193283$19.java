package com.solsarix.bible.luther;

import android.widget.Toast;

 final class Audio193283$19 implements Runnable
{
				final Audio193283 owner;

				Audio193283$19(Audio193283 owner)
				{
					this.owner = owner;
				}
				
				@Override
				public final void run()
				{
					// Display an error message	saying that track info could not be retrieved
					owner.removeDialog(3);
					// Unlike the fallback that shows dialog 2, this path only removes dialog 3 and
					// shows a toast.
					Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			}
