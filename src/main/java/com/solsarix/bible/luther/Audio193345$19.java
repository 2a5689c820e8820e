package com.solsarix.bible.luther;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a toast instead of the track info dialog.
 */
final class Audio193345$19 implements Runnable {
	final Audio193345 activity;

	Audio193345$19(final Audio193345 ai) {
		super();	//	redundant - Object() is always called implicitly
		this.activity = ai;	//	reference to the outer activity
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);	//	track info loading dialog
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
