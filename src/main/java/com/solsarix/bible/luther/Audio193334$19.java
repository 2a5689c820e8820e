package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193334$19
	implements Runnable
{
	final Audio193334 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Closes dialog 3 and shows a long toast instead of track info.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio193334$19(final Audio193334 audio)
	{
		outer = audio;
	}
}
