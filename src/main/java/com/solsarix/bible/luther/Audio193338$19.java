/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193338$19
	implements Runnable
{
	final Audio193338 owner;
	
	@Override
	final public void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Audio193338$19(Audio193338 owner)
	{
		this.owner = owner;
	}
}
