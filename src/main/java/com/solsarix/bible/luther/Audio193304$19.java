/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193304$19 implements java.lang.Runnable {
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio193304$19(Audio193304 activity)
	{
		this.activity = activity;
	}

	final Audio193304 activity;
}
