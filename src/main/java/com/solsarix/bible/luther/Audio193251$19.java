/*
 * Closes dialog 3 on an Audio193251 screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193251$19
	implements Runnable
{

	final Audio193251 audio;

	Audio193251$19(Audio193251 audio1)
	{
		super();
		audio = audio1;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast toast1 = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast1.show();
	}
}
