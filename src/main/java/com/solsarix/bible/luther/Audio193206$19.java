package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193206$19 implements Runnable {
	final Audio193206 activity;
	
	Audio193206$19(Audio193206 audio6UiClass) {
		activity = audio6UiClass;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
