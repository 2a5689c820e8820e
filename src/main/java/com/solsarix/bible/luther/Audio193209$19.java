package com.solsarix.bible.luther;

import android.widget.Toast;

/**
 * Closes the loading dialog without opening the track info dialog, and shows a long toast instead.
 */
final class Audio193209$19 implements Runnable
{
	Audio193209$19(Audio193209 this$0)
	{
		this.outer = this$0;
	}

	final Audio193209 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
