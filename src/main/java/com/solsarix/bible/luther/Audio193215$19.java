/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the
 * activity.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193215$19 implements Runnable
{

	final Audio193215 activity;;

	Audio193215$19(Audio193215 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);

		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
