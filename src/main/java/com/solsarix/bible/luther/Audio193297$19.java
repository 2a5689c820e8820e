package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193297$19 implements Runnable
{
	final Audio193297	audio;

	Audio193297$19(Audio193297 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, as in the other track-info callbacks.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
