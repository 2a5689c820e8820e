package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193311$19 implements Runnable {
	final Audio193311 owner;
	
	Audio193311$19(Audio193311 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// A toast is shown in place of dialog 2.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
