package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193332$19 implements Runnable {
	
	final Audio193332 this$0;
	
	Audio193332$19(Audio193332 paramAudio) {
		this.this$0 = paramAudio;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG. No track info dialog is shown on this path.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
