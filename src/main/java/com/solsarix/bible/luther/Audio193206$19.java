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
		// A long toast is shown instead of the track info dialog.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
