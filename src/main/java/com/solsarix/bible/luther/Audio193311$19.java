package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193311$19 implements Runnable {
	final Audio193311 this$0;
	
	Audio193311$19(Audio193311 Audio193311) {
		this.this$0 = Audio193311;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. A toast is shown in place of dialog 2.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
